// Stand-in for the ad SDK's FullScreenAdCloseListener. Not the real SDK.
package com.brarelix.android.ads;

public interface FullScreenAdCloseListener {

  void fullScreenAdClose(boolean shown);
}
