// Stand-in for the ad SDK's AdItemView: a placeholder ad, one solid colour. Not the real SDK.
package com.brarelix.android.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

final class AdItemView extends ImageView {

  AdItemView(Context context, int color) {
    super(context);
    setImageDrawable(new ColorDrawable(color));
  }

  /** The placeholder needs nothing from the banner. */
  void attachTo(ADView adView) {
  }
}
