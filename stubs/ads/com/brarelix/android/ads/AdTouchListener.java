// Stand-in for the ad SDK's AdTouchListener: the full screen ad swallows touches. Not the real SDK.
package com.brarelix.android.ads;

import android.view.MotionEvent;
import android.view.View;

final class AdTouchListener implements View.OnTouchListener {

  AdTouchListener(ADView adView) {
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return true;
  }
}
