// Stand-in for the ad SDK's AdLog: logs through android.util.Log. Not the real SDK.
package com.brarelix.android.ads;

import android.util.Log;

final class AdLog {

  static void i(String tag, String msg) {
    Log.i(tag, msg);
  }

  static void e(String tag, String msg) {
    Log.e(tag, msg);
  }

  static void d(String tag, String msg) {
    Log.d(tag, msg);
  }
}
