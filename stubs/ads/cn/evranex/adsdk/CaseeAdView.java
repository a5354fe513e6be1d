// Stand-in for the ad SDK's CaseeAdView: shows placeholder ads, swapping in a new container for
// each. Not the real SDK.
package cn.evranex.adsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class CaseeAdView extends RelativeLayout {
	/** The ad to show; for the stand-in, the placeholder's colour. */
	int adInfo;
	AdContainerView currentView;
	int width = LayoutParams.MATCH_PARENT;
	int height = LayoutParams.MATCH_PARENT;
	private final AdViewWrapper wrapper = new AdViewWrapper(this);

	public CaseeAdView(Context context) {
		super(context);
	}

	/** Shows a new ad on the main thread, replacing the current one. */
	public void showAd(int adInfo) {
		this.adInfo = adInfo;
		new Handler(Looper.getMainLooper()).post(new AdViewSwapTask(wrapper));
	}

	static void swapViews(CaseeAdView adView, AdContainerView prev, AdContainerView next) {
		next.setVisibility(VISIBLE);
		if (prev != null) {
			adView.removeView(prev);
		}
	}

	static class AdViewWrapper {
		final CaseeAdView adView;

		AdViewWrapper(CaseeAdView adView) {
			this.adView = adView;
		}
	}
}
