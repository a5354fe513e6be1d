package com.ValteVik.RMSingle;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
