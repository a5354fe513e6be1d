// Stand-in for the ad SDK's AdLogger: logs through android.util.Log. Not the real SDK.
package cn.ralvotor.ad.util;

import android.util.Log;

public final class AdLogger {
	private static final String TAG = "AdLogger";

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	/** Messages may be null (exception messages); Log rejects null. */
	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
