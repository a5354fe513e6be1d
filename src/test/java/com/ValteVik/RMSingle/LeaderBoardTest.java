/*
 * Drives the leaderboard client end to end under Robolectric. Before each test, TestEnv starts the
 * HTTP API server if it is not already running, the RuneMasterPuzzle activity is built, and the
 * device is marked as connected. Each test then calls StaticLeaderBoardClient's static entry
 * points and fills in the dialogs they show. Results are read from three places: the client's log
 * lines under the RuneMasterPuzzle tag (through log and count), the string preferences stored
 * through PrefUtil, and the next started activity (through follow). Members are created directly
 * on the server through post and seed. Waiting goes through TestEnv.waitFor, which idles the main
 * looper so that asynchronous replies get delivered.
 */
package com.ValteVik.RMSingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.JSONCommand;
import app.util.DigestUtil;
import app.util.PrefUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class LeaderBoardTest {

	/**
	 * The activity is rebuilt before every test. It is the Context for preferences and the source
	 * of the intents that follow reads.
	 */
	RuneMasterPuzzle a;

	@Before
	public void start() throws Exception {
		// Called before the activity is built so the server is already up when the first request
		// goes out. The server is created only once per run, so later calls just return it.
		TestEnv.api();
		a = Robolectric.buildActivity(RuneMasterPuzzle.class).setup().get();
		// Gives the device a connected Wi-Fi network and a device id. The last test removes the
		// network to trigger the no-connection error, so this setup is what lets every other
		// request go out.
		TestEnv.connect(a);
	}

	/**
	 * setDoOutput makes HttpURLConnection send a POST carrying the form as its body. The whole
	 * reply is returned as text, and an error status throws from getInputStream.
	 */
	static String post(String api, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/api/" + api).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes());
		}
	}

	/** A member with password "pw" whose nickname is its id; returns its memberUid. */
	static String seed(String id) throws Exception {
		// Registers the member with a hashed password, so a later sign-in with "pw" matches it.
		// The reply's body object carries the new memberUid.
		String reply = post("RegisterMember", "id=" + id + "&password=" + DigestUtil.sha1("pw"));
		return new JSONObject(reply).getJSONObject("body").getString("memberUid");
	}

	String pref(String key) {
		// The null default means an unset key reads as null, which the failed-login and logout
		// checks rely on.
		return PrefUtil.getStrValue(a, key, null);
	}

	/** The last RuneMasterPuzzle log line that starts so, waiting for one. */
	static String log(String start) throws Exception {
		// A one-element array is used because the lambda can only capture effectively final
		// locals. The loop keeps overwriting the slot, so the last matching line wins, and waitFor
		// repeats the scan until one matches or 10 s pass.
		String[] found = { null };
		TestEnv.waitFor(() -> {
			for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("RuneMasterPuzzle")) {
				if (l.msg.startsWith(start)) found[0] = l.msg;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static int count(String start) {
		// Counts without waiting. It is therefore called after log has waited, to prove no extra
		// line arrived.
		return (int) ShadowLog.getLogsForTag("RuneMasterPuzzle").stream().filter(l -> l.msg.startsWith(start)).count();
	}

	/** Waits for a shown dialog other than prev (progress dialogs aside). */
	static AlertDialog dialog(AlertDialog prev) throws Exception {
		TestEnv.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The new dialog must differ from prev, so a dialog that was just clicked is not taken
			// for its reply. ProgressDialog extends AlertDialog, and progress dialogs appear while
			// requests run, so they are excluded explicitly.
			return d != null && d != prev && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog put(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
		// Returning d lets calls chain, as in signIn and register.
		return d;
	}

	static AlertDialog ok(AlertDialog d) throws Exception {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicks OK and waits for the dialog that replaces d. So ok(e) dismisses an error and
		// hands back the form shown after it.
		return dialog(d);
	}

	static String msg(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void signIn(AlertDialog d, String id, String pw) {
		// Fills the id and password fields, then presses the login button, all in one chain.
		put(put(d, R.id.leader_board_id, id), R.id.leader_board_password, pw).findViewById(R.id.btn_leader_board_login).performClick();
	}

	/**
	 * Seeds the member, signs in through the login dialog, and blocks until onLeaderBoardLogin is
	 * logged. It returns the seeded memberUid.
	 */
	String login(String id) throws Exception {
		String uid = seed(id);
		StaticLeaderBoardClient.showLoginDialog();
		signIn(dialog(null), id, "pw");
		log("onLeaderBoardLogin");
		return uid;
	}

	<T extends Activity> T follow(Class<T> c) {
		// getNextStartedActivity removes the intent from the queue, so each call consumes one
		// start. The target activity is built from that same intent, so it reads the extras the
		// app put there.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void loginShowsServerErrorThenOpensTheAskedBoardList() throws Exception {
		String uid = seed("lb-login");
		StaticLeaderBoardClient.showBoardList();
		AlertDialog d = dialog(null);
		signIn(d, "lb-login", "bad");
		AlertDialog e = dialog(d);
		assertEquals("Unknown id or wrong password.", msg(e));
		assertNull(pref("memberUid"));

		signIn(ok(e), "lb-login", "pw");
		log("onLeaderBoardLogin");
		assertEquals(uid, pref("memberUid"));
		assertEquals("lb-login", pref("userId"));
		assertEquals("1000", pref("rating"));
		LeaderBoardListActivity list = follow(LeaderBoardListActivity.class);
		// "S" is the list type that showBoardList asks for, as opposed to the multi list.
		assertEquals("S", list.type);
		assertEquals(uid, list.memberUid);
	}

	@Test
	public void loginCompletesWhenTheProfileIsAskedBeforeItsReply() throws Exception {
		String uid = seed("lb-overlap");
		StaticLeaderBoardClient.showLoginDialog();
		signIn(dialog(null), "lb-overlap", "pw");
		StaticLeaderBoardClient.requestMyProfile();
		log("onLeaderBoardLogin");
		log("onMyProfileReceived");
		assertEquals(uid, pref("memberUid"));
		assertEquals("1000", pref("rating"));
	}

	/**
	 * Fills all four register fields, with only the confirmation varying, and presses OK. It
	 * returns whichever dialog appears next.
	 */
	AlertDialog register(AlertDialog d, String confirm) throws Exception {
		put(d, R.id.leader_board_id, "lb-reg");
		put(d, R.id.leader_board_password, "pw");
		put(d, R.id.leader_board_confirm, confirm);
		return ok(put(d, R.id.leader_board_nickname, "Nick"));
	}

	@Test
	public void registerRefusesMissingOrWrongConfirmationThenPostsNickname() throws Exception {
		StaticLeaderBoardClient.showRegisterDialog();
		// An empty confirmation gives the need-input error. "px" differs from the password "pw",
		// which gives the invalid-confirm error instead.
		AlertDialog e = register(dialog(null), "");
		assertEquals(a.getString(R.string.leader_board_register_err_need_input), msg(e));
		e = register(ok(e), "px");
		assertEquals(a.getString(R.string.leader_board_register_err_invalid_confirm), msg(e));

		// With a matching confirmation, the next dialog is the login form. Signing in there then
		// stores the nickname that was registered.
		signIn(register(ok(e), "pw"), "lb-reg", "pw");
		log("onLeaderBoardLogin");
		assertEquals("Nick", pref("nickname"));
	}

	@Test
	public void sendScoreReportsResultAndCancelStopsOne() throws Exception {
		login("lb-score");
		int c = StaticLeaderBoardClient.sendMyScore("X03", 1);
		// The first send is cancelled by the request id it returned.
		StaticLeaderBoardClient.cancelRequest(c);
		int k = StaticLeaderBoardClient.sendMyScore("X03", 300);
		assertTrue(k > c);
		// The second id is larger, and exactly one result line appears, carrying that id with
		// status 0. So the cancelled request reports nothing.
		assertEquals("onSendMyScoreResult " + k + " 0 success", log("onSendMyScoreResult"));
		assertEquals(1, count("onSendMyScoreResult"));
	}

	@Test
	public void profileComesFromServerThenFromPrefsWithinAMinute() throws Exception {
		login("lb-prof");
		// Clearing LastProfileTime and rating makes the next request go to the server, and it
		// returns a positive request id.
		PrefUtil.setStrValue(a, "LastProfileTime", null);
		PrefUtil.setStrValue(a, "rating", null);
		assertTrue(StaticLeaderBoardClient.requestMyProfile() > 0);
		log("onMyProfileReceived true");
		assertEquals("1000", pref("rating"));

		// Straight after a fetch the call returns 0 instead of an id, yet a second "true" line is
		// logged. So the profile is answered from prefs.
		assertEquals(0, StaticLeaderBoardClient.requestMyProfile());
		assertEquals(2, count("onMyProfileReceived true"));
	}

	@Test
	public void gameCenterAccountIsFoundAfterRegistering() throws Exception {
		// No member "lb-gc" exists yet, so the account check reports false.
		StaticLeaderBoardClient.loadClient(a, a, "gc", "lb-gc");
		StaticLeaderBoardClient.client.requestGameCenterAccount();
		log("onGameCenterAccountChecked false");

		StaticLeaderBoardClient.showRegisterDialog();
		// Only the id field is filled before OK. Afterwards the check reports true, and that id is
		// stored as both userId and nickname.
		ok(put(dialog(null), R.id.leader_board_id, "lb-gc"));
		StaticLeaderBoardClient.client.requestGameCenterAccount();
		log("onGameCenterAccountChecked true");
		assertEquals("lb-gc", pref("userId"));
		assertEquals("lb-gc", pref("nickname"));
		assertNotNull(pref("memberUid"));
	}

	@Test
	public void purchaseSyncAddsRuneOnlyForPaidOrder() throws Exception {
		login("lb-buy");
		// The order is not yet paid, so sync reports false and rune stays "0". After markPaid, the
		// same call reports true and rune reads "30".
		StaticLeaderBoardClient.client.requestSyncPurchaseInfo("lb-o1", "rune30");
		log("onSyncPurchaseInfoResult false");
		assertEquals("0", pref("rune"));

		TestEnv.api().markPaid("lb-o1");
		StaticLeaderBoardClient.client.requestSyncPurchaseInfo("lb-o1", "rune30");
		log("onSyncPurchaseInfoResult true");
		assertEquals("30", pref("rune"));
	}

	@Test
	public void imageIsDownloadedToTheCache() throws Exception {
		// The served file's bytes, "img7", are what the cached copy must contain at the end.
		Files.write(new File(TestEnv.SERVED, "lb7.png").toPath(), "img7".getBytes());
		String url = "http://a-server.leaderboard.example/lb7.png";
		int k = StaticLeaderBoardClient.requestDownloadImage(url);
		// The result line carries the request id, true, and the cache path computed from the URL.
		String file = LeaderBoardClient.getFilenameFromUrl(a, url);
		assertEquals("onImageDownloadResult " + k + " true " + file, log("onImageDownloadResult"));
		assertEquals("img7", new String(Files.readAllBytes(new File(file).toPath())));
	}

	static String item(LeaderBoardListActivity l, int i) throws Exception {
		// Waits until the activity has loaded boardList. Only then is the adapter read as text at
		// position i.
		TestEnv.waitFor(() -> l.boardList != null);
		return ((ListView) l.findViewById(R.id.board_list)).getAdapter().getItem(i).toString();
	}

	@Test
	public void boardListsOpenTheTappedBoard() throws Exception {
		String uid = login("lb-board");
		StaticLeaderBoardClient.showMultiBoardList();
		// The multi list opens with "Multi Battle" as its first row.
		assertEquals("Multi Battle", item(follow(LeaderBoardListActivity.class), 0));

		StaticLeaderBoardClient.showBoardList();
		LeaderBoardListActivity l = follow(LeaderBoardListActivity.class);
		assertEquals("Single Classic", item(l, 0));
		assertEquals("Single Time Attack", item(l, 1));
		((ListView) l.findViewById(R.id.board_list)).performItemClick(null, 1, 1);
		TopRankListActivity r = follow(TopRankListActivity.class);
		assertEquals(uid, r.memberUid);
		assertEquals("S02", r.boardCode);
		assertEquals("Single Time Attack", text(r, R.id.leader_board_title));
	}

	static String ranks(TopRankListActivity r) throws Exception {
		StringBuilder b = new StringBuilder();
		// Joins each row's "rank" field with spaces.
		for (int i = 0; i < r.adapter.getCount(); i++) b.append(' ').append(r.adapter.getItem(i).getString("rank"));
		return b.toString().trim();
	}

	@Test
	public void rankListSharesTiedRanksPagesTogglesAndCloses() throws Exception {
		int n = 0;
		// Twelve seeded scores with ties. Equal scores share the first rank of their group, and
		// the next rank skips ahead: 100→1, 90,90→2,2, the three 80s→4, 70→7.
		for (int s : new int[] { 100, 90, 90, 80, 80, 80, 70, 60, 50, 50, 40, 30 }) {
			post("SetScore", "boardCode=R09&score=" + s + "&memberUid=" + seed("lb-r" + n++));
		}
		String uid = login("lb-rank");
		// The member's 50 makes 13 scores. Waiting for the status-0 result line ensures the score
		// is stored before the list loads.
		log("onSendMyScoreResult " + StaticLeaderBoardClient.sendMyScore("R09", 50) + " 0");
		Intent in = new Intent(a, TopRankListActivity.class).putExtra("memberUid", uid)
				.putExtra("itemData", "{\"boardCode\":\"R09\",\"name\":\"R\"}");
		TopRankListActivity r = Robolectric.buildActivity(TopRankListActivity.class, in).setup().get();
		TestEnv.waitFor(() -> r.adapter != null);
		// The first page holds ten rows. The member's 50 ties the two seeded 50s at rank 9, giving
		// "9 / 13".
		assertEquals("1 2 2 4 4 4 7 8 9 9", ranks(r));
		assertEquals("My rank: 9 / 13", text(r, R.id.board_list_my_rank));
		assertEquals("50", text(r, R.id.board_list_my_score));

		assertTrue(r.footerView.isEnabled());
		r.footerView.performClick();
		TestEnv.waitFor(() -> r.adapter.getCount() > 10);
		// The footer loads the remaining three rows. The member sits at index 10, after the two
		// seeded 50s; 40 ranks 12 and 30 ranks 13. With all rows shown, the footer is disabled.
		assertEquals("1 2 2 4 4 4 7 8 9 9 9 12 13", ranks(r));
		assertEquals("lb-rank", r.adapter.getItem(10).getString("id"));
		assertFalse(r.footerView.isEnabled());

		// The "D" tag sets dateRange and reloads the list, which comes back as a single page of 10
		// rows.
		r.findViewById(R.id.board_list_bottom_panel).findViewWithTag("D").performClick();
		assertEquals("D", r.dateRange);
		TestEnv.waitFor(() -> r.adapter != null);
		assertEquals(10, r.adapter.getCount());

		r.findViewById(R.id.btn_leader_board_back).performClick();
		assertTrue(r.isFinishing());
	}

	@Test
	public void setProfileSavesNicknameOrShowsServerError() throws Exception {
		String uid = login("lb-nick");
		StaticLeaderBoardClient.client.showSetProfileActivity();
		SetProfileActivity p = follow(SetProfileActivity.class);
		EditText field = p.findViewById(R.id.profile_nickname);
		// The field starts with the current nickname, which seed made equal to the id.
		assertEquals("lb-nick", field.getText().toString());

		field.setText(" ");
		p.findViewById(R.id.btn_profile_save).performClick();
		// A nickname of only a space is refused with a message dialog.
		assertEquals("Enter a nickname.", msg(dialog(null)));

		field.setText("Neo");
		p.findViewById(R.id.btn_profile_save).performClick();
		// A valid nickname closes the activity once the save finishes. It is then found both in
		// prefs and in the server's profile.
		TestEnv.waitFor(p::isFinishing);
		assertEquals("Neo", pref("nickname"));
		assertTrue(post("GetProfile", "memberUid=" + uid).contains("\"nickname\":\"Neo\""));
	}

	@Test
	public void logoutClearsProfileAndAsksForLoginAgain() throws Exception {
		login("lb-out");
		// Logout clears the stored profile. Asking for the board list afterwards shows the login
		// dialog instead of opening the list.
		StaticLeaderBoardClient.logout();
		assertNull(pref("memberUid"));
		assertNull(pref("nickname"));
		StaticLeaderBoardClient.showBoardList();
		assertNotNull(dialog(null).findViewById(R.id.btn_leader_board_login));
	}

	@Test
	public void callFromAnotherThreadRunsOnTheMainThread() throws Exception {
		login("lb-thread");
		int[] k = { -1 };
		Thread t = new Thread(() -> k[0] = StaticLeaderBoardClient.sendMyScore("X12", 12));
		t.start();
		// The other thread cannot finish within 200 ms, and no result is logged, because the main
		// looper is not idled meanwhile.
		t.join(200);
		assertEquals(0, count("onSendMyScoreResult"));
		// The thread ends only while waitFor idles the main looper, which is where the call runs.
		// The logged id matches the one the thread received.
		TestEnv.waitFor(() -> !t.isAlive());
		assertEquals("onSendMyScoreResult " + k[0] + " 0 success", log("onSendMyScoreResult"));
	}

	@Test
	public void unreadableReplyAndNoConnectionGiveTheirErrors() throws Exception {
		Files.write(new File(TestEnv.SERVED, "lb.txt").toPath(), "not json".getBytes());
		JSONCommand c = new JSONCommand(a, "http://a-server.leaderboard.example/lb.txt", null);
		boolean[] done = { false };
		c.setOnCommandResult(x -> done[0] = true);
		// Fetching a plain-text file makes the command finish with ERR_JSON_INVALID_FORMAT.
		c.execute();
		TestEnv.waitFor(() -> done[0]);
		assertEquals(JSONCommand.ERR_JSON_INVALID_FORMAT, c.getErrorCode());

		// With no active network, signing in shows the no-connection message.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StaticLeaderBoardClient.showLoginDialog();
		AlertDialog d = dialog(null);
		signIn(d, "lb-none", "pw");
		// Advances the main looper clock by 10 ms so that work posted with a delay runs before the
		// error dialog is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(a.getString(R.string.json_err_no_connection), msg(dialog(d)));
	}
}
