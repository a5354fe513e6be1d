/*
 * Builds a new hidden AdContainerView from the wrapped ad view's ad info and makes it the current
 * view. It attaches the new view at the ad view's width and height with no margins, then passes
 * the old and new views to CaseeAdView.swapViews.
 */
package cn.evranex.adsdk;

import android.view.View;
import android.widget.RelativeLayout;

class AdViewSwapTask implements Runnable {
	final CaseeAdView.AdViewWrapper wrapper;
	
	AdViewSwapTask(CaseeAdView.AdViewWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
	@Override
	public void run() {
		AdContainerView nextView = new AdContainerView(
				wrapper.adView.getContext(),
				wrapper.adView.adInfo, wrapper.adView);
		nextView.setVisibility(View.GONE);

		AdContainerView prevAdView = wrapper.adView.currentView;
		wrapper.adView.currentView = nextView;

		RelativeLayout.LayoutParams adViewLayout = new RelativeLayout.LayoutParams(
				wrapper.adView.width, wrapper.adView.height);
		adViewLayout.setMargins(0, 0, 0, 0);

		wrapper.adView.addView(nextView, adViewLayout);
		CaseeAdView.swapViews(wrapper.adView, prevAdView, nextView);
	}
}
