/*
 * Checks that building RuneMasterPuzzle loads StaticLeaderBoardClient with that activity, which
 * then needs a login. Values from updateProfileData are readable through getProfileData until
 * logout clears them.
 */
package com.ValteVik.RMSingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuneMasterPuzzleTest {

	@Test
	public void startLoadsTheClientThatAnswersTheGame() {
		RuneMasterPuzzle activity = Robolectric.buildActivity(RuneMasterPuzzle.class).setup().get();

		assertSame(activity, StaticLeaderBoardClient.client.activity);
		assertTrue(StaticLeaderBoardClient.client.needLogin());

		// The values are positional. The asserts show that the second is stored as "rating" and
		// the last as "rank".
		RuneMasterPuzzle.updateProfileData("3", "1010", "4", "2", "1", "7", "12");
		assertEquals("1010", LeaderBoardClient.getProfileData(activity, "rating"));
		assertEquals("12", LeaderBoardClient.getProfileData(activity, "rank"));

		StaticLeaderBoardClient.logout();
		assertNull(LeaderBoardClient.getProfileData(activity, "rating"));
	}
}
