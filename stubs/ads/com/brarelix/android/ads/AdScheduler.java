// Stand-in for the ad SDK's AdScheduler: adds placeholder ads, and the close button when the banner
// asks for one, and flushes the banner on its interval on the main thread. Not the real SDK.
package com.brarelix.android.ads;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

final class AdScheduler {

  private static final int[] COLORS = { Color.BLUE, Color.GREEN, Color.YELLOW };
  private final ADView adView;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private int interval = 15;
  private final Runnable flush = new Runnable() {
    @Override
    public void run() {
      adView.flushView();
      handler.postDelayed(this, interval * 1000L);
    }
  };

  AdScheduler(ADView adView) {
    this.adView = adView;
  }

  void setInterval(int seconds) {
    interval = seconds;
  }

  int getInterval() {
    return interval;
  }

  void start() {
    AdItemView[] views = new AdItemView[COLORS.length];
    for(int i = 0; i < views.length; i++) {
      views[i] = new AdItemView(adView.getContext(), COLORS[i]);
    }
    adView.addAdViews(views);
    if(adView.getShowCloseButton()) {
      // a tap on the close button hides the banner
      ImageView closeButton = AdLayouts.createCloseButton(adView.getContext());
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          adView.setVisibility(View.GONE);
        }
      });
      adView.setCloseButton(closeButton);
    }
    adView.notifyReceiveAd();
  }

  void resume() {
    // the first time the banner shows, it loads its ads
    if(adView.adAnimator.getChildCount() == 0) {
      adView.loadAds();
    }
    handler.removeCallbacks(flush);
    handler.postDelayed(flush, interval * 1000L);
  }

  void pause() {
    handler.removeCallbacks(flush);
  }

  /** The placeholders never fail. */
  String getError() {
    return null;
  }

  /** The stand-in has no load states to report. */
  void setStateHandler(Handler handler) {
  }

  /** ADView has enabled the full screen ad; it shows on the next window visibility change. */
  void showFullScreen() {
  }
}
