// Stand-in for the ad SDK's AdCloseTimerTask: asks the ADView to close its full screen ad.
// Not the real SDK.
package com.brarelix.android.ads;

import java.util.TimerTask;

final class AdCloseTimerTask extends TimerTask {

  private final ADView adView;

  AdCloseTimerTask(ADView adView) {
    this.adView = adView;
  }

  @Override
  public void run() {
    adView.closeHandler.sendEmptyMessage(1);
  }
}
