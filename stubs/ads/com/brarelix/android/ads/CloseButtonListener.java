// Stand-in for the ad SDK's CloseButtonListener: asks the ADView to close its full screen ad.
// Not the real SDK.
package com.brarelix.android.ads;

import android.view.View;

final class CloseButtonListener implements View.OnClickListener {

  private final ADView adView;

  CloseButtonListener(ADView adView) {
    this.adView = adView;
  }

  @Override
  public void onClick(View v) {
    adView.closeHandler.sendEmptyMessage(1);
  }
}
