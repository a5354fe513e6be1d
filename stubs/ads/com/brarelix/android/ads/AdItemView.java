// Stand-in for the ad SDK's AdItemView: a placeholder ad, one solid colour, an ad bar tall.
// Not the real SDK.
package com.brarelix.android.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

final class AdItemView extends ImageView {

  AdItemView(Context context, int color) {
    super(context);
    setImageDrawable(new ColorDrawable(color));
    setMinimumHeight(AdConfig.adBarHeight);
  }

  /** A tap on the ad is reported to the banner. */
  void attachTo(final ADView adView) {
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        adView.notifyClick();
      }
    });
  }
}
