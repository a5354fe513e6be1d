// Stand-in for the ad SDK's AdContainerView: a solid placeholder in the ad's colour. Not the real
// SDK.
package cn.evranex.adsdk;

import android.content.Context;
import android.view.View;

class AdContainerView extends View {

	AdContainerView(Context context, int adInfo, CaseeAdView adView) {
		super(context);
		setBackgroundColor(adInfo);
	}
}
