// Stand-in for the ad SDK's AdStatusListener. Not the real SDK.
package com.brarelix.android.ads;

public interface AdStatusListener {

  void onRefreshAd();

  void onFail();

  void onClick();

  void onReceiveAd();
}
