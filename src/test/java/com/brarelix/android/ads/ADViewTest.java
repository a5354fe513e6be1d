/*
 * Tests ADView inside a plain Robolectric activity. It covers ad rotation driven by the main
 * looper's clock, the close-button banner's layout and taps, and the full-screen ad that is added
 * to the window's decor view and removed by its close button.
 */
package com.brarelix.android.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADViewTest {
	Activity activity;
	ADView view;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new ADView(activity);
		activity.setContentView(view);
	}

	void flushAfter(int seconds) {
		// Advances the looper's fake clock, running the tasks that fall due within that many
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void bannerLoadsWhenShownRotatesOnFlushAndTrimsOldAds() {
		List<String> events = new ArrayList<>();
		view.setAdStatusListener(new AdStatusListener() {
			public void onRefreshAd() { events.add("refresh"); }
			public void onFail() { events.add("fail"); }
			public void onClick() { events.add("click"); }
			public void onReceiveAd() { events.add("receive"); }
		});
		// With a 2 s interval, becoming visible loads three ads. Two seconds later the animator
		// shows a different child, after one receive and one refresh event.
		view.setFreshInterval(2);
		view.onWindowVisibilityChanged(View.VISIBLE);
		assertEquals("3", view.getAdCount());
		View first = view.adAnimator.getCurrentView();
		flushAfter(2);
		assertEquals(1, view.adAnimator.getDisplayedChild());
		assertNotSame(first, view.adAnimator.getCurrentView());
		assertEquals(List.of("receive", "refresh"), events);

		view.onWindowVisibilityChanged(View.GONE);
		// While the view is GONE, 10 s pass without any rotation.
		flushAfter(10);
		assertEquals(1, view.adAnimator.getDisplayedChild());

		AdItemView last = new AdItemView(activity, Color.BLACK);
		// After two more views are added and 4 s pass, the count drops to "2" and the last added
		// view is current.
		view.addAdViews(new AdItemView[] { new AdItemView(activity, Color.RED), last });
		view.onWindowVisibilityChanged(View.VISIBLE);
		flushAfter(4);
		assertEquals("2", view.getAdCount());
		assertSame(last, view.adAnimator.getCurrentView());
	}

	@Test
	public void bannerWithCloseButtonIsOneAdBarTallReportsTapsAndHides() {
		List<String> events = new ArrayList<>();
		ADView banner = new ADView(activity);
		banner.setAdStatusListener(new AdStatusListener() {
			public void onRefreshAd() { }
			public void onFail() { }
			public void onClick() { events.add("click"); }
			public void onReceiveAd() { }
		});
		// With the close button, the banner is exactly one ad bar tall. The view below starts at
		// its bottom and fits within the content.
		banner.setShowCloseButton(true);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(banner);
		View below = new View(activity);
		content.addView(below, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		activity.setContentView(content);
		banner.onWindowVisibilityChanged(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(banner.getAdBarHeight(), banner.getHeight());
		assertEquals(banner.getBottom(), below.getTop());
		assertTrue(below.getBottom() <= content.getHeight());

		banner.adAnimator.getCurrentView().performClick();
		assertEquals(List.of("click"), events);
		// Child 1 is the close button, and tapping it hides the banner. setCloseButton(null) then
		// leaves one child.
		banner.getChildAt(1).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		banner.setCloseButton(null);
		assertEquals(1, banner.getChildCount());
	}

	@Test
	public void fullScreenAdCoversContentOnceAndItsCloseButtonRemovesIt() throws Exception {
		File png = new File("target/ad-full.png");
		// A 4×4 PNG on disk serves as the full-screen image, referenced through its file URI.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		AdConfig.setFullScreenConfig(new JSONObject().put("url", png.toURI().toString())
				.put("reporturl", "").put("showtime", "6"));
		view.showFullScreenAd();
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		int n = decor.getChildCount();
		// Visibility is reported twice, yet only one child is added to the decor view, and the
		// window gets the full-screen flag.
		view.onWindowVisibilityChanged(View.VISIBLE);
		view.onWindowVisibilityChanged(View.VISIBLE);
		assertEquals(n + 1, decor.getChildCount());
		assertSame(view.fullScreenView, decor.getChildAt(n));
		assertTrue(AdLayouts.isFullScreenFlag(activity.getWindow().getAttributes().flags));

		shadowOf(Looper.getMainLooper()).idle();
		View close = ((ViewGroup) view.fullScreenView).getChildAt(1);
		// The close button is a 32 dp square placed 4 dp from the top-left corner.
		assertEquals(AdLayouts.dpToPx(32), close.getWidth());
		assertEquals(AdLayouts.dpToPx(32), close.getHeight());
		assertEquals(AdLayouts.dpToPx(4), close.getLeft());
		assertEquals(AdLayouts.dpToPx(4), close.getTop());

		// Closing removes the overlay, clears fullScreenView and closeTimer, and drops the
		// full-screen flag.
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, decor.getChildCount());
		assertNull(view.fullScreenView);
		assertNull(view.closeTimer);
		assertFalse(AdLayouts.isFullScreenFlag(activity.getWindow().getAttributes().flags));
	}
}
