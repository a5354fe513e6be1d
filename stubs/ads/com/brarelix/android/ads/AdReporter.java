// Stand-in for the ad SDK's AdReporter: only logs the report; nothing is sent. Not the real SDK.
package com.brarelix.android.ads;

final class AdReporter {

  static void report(String type, String url) {
    AdLog.i("AdReporter", "report " + type + " " + url);
  }
}
