/*
 * Checks that after showAd and a main-looper idle, CaseeAdView holds exactly one visible child,
 * kept as currentView and coloured with the given colour, and that each new ad uses a fresh child
 * instead of recolouring the old one.
 */
package cn.evranex.adsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaseeAdViewTest {
	CaseeAdView view = new CaseeAdView(RuntimeEnvironment.getApplication());

	View show(int color) {
		view.showAd(color);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, view.getChildCount());
		View shown = view.getChildAt(0);
		assertSame(view.currentView, shown);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals(color, ((ColorDrawable) shown.getBackground()).getColor());
		return shown;
	}

	@Test
	public void nextAdSwapsInANewContainerAndDropsTheOld() {
		View first = show(Color.RED);
		// Since show() also asserts a single child, the first view must have been removed.
		assertNotSame(first, show(Color.BLUE));
	}
}
