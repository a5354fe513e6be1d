/*
 * Takes down the full-screen ad overlay from the root FrameLayout when a message with what equal
 * to 1 arrives. It also clears the FLAG_FULLSCREEN that ADView added. It reads and resets ADView's
 * closeTimer, fullScreenView and windowFlags fields directly.
 */
package com.brarelix.android.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

final class AdCloseHandler extends Handler {

  private ADView adView;

  /**
   * The no-argument Handler constructor binds to the Looper of the thread that builds the ADView.
   */
  AdCloseHandler(ADView view) {
    super();
    this.adView = view;
  }

  @Override
  public final void handleMessage(Message msg) {
    // Other message codes are ignored. The timer is cancelled first so that it cannot fire again.
    if(msg != null && msg.what == 1) {
      if(adView.closeTimer != null) {
        adView.closeTimer.cancel();
        adView.closeTimer.purge();
        adView.closeTimer = null;
      }
      View root = null;
      ViewParent view = adView.adAnimator;
      while(true) {
        if(view.getParent() == adView.getRootView()) {
          break;
        }
        view = view.getParent();
      }
      root = (View) view.getParent();
      if(root != null && root instanceof FrameLayout) {

        if(!AdLayouts.isFullScreenFlag(adView.windowFlags) && ADView.getAppContext() != null && ADView.getAppContext() instanceof Activity) {
          Activity activity = (Activity) ADView.getAppContext();
          activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        FrameLayout frameLayout = (FrameLayout) root;
        frameLayout.removeView(adView.fullScreenView);
        adView.fullScreenView = null;
      }
    }
  }
}
