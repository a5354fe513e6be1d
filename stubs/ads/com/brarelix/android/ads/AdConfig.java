// Stand-in for the ad SDK's AdConfig: ad sizes from the display and the full screen config that
// an app or test sets. Not the real SDK.
package com.brarelix.android.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONObject;

public final class AdConfig {

  static String publishId;
  static int adBarWidth;
  static int adBarHeight;
  static int adWidth;
  static int adHeight;
  static boolean fullScreenEnabled;
  private static JSONObject fullScreenConfig;

  static void init(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    adBarWidth = metrics.widthPixels;
    adBarHeight = Math.round(48 * metrics.density);
    adWidth = metrics.widthPixels;
    adHeight = metrics.heightPixels;
  }

  /** The full screen ad: a JSONObject with "url", "reporturl" and "showtime" (seconds). */
  public static JSONObject getFullScreenConfig() {
    return fullScreenConfig;
  }

  public static void setFullScreenConfig(JSONObject config) {
    fullScreenConfig = config;
  }
}
