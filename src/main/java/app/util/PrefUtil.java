/*
 * All three methods work on the default SharedPreferences of the context's package, so every
 * caller sees the same keys.
 */
package app.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * String values in the app's default shared preferences.
 */
public class PrefUtil
{
	public static String getStrValue(Context context, String key, String defValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static void setStrValue(Context context, String key, String value)
	{
		// commit() writes synchronously, so the value can be read back as soon as this returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static void clearAll(Context context)
	{
		// Removes every key, not only string values.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
	}
}
