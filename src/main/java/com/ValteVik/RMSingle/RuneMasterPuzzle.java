/*
 * Loads the native game library when the class is loaded. onCreate then sets up audio, an image
 * cache under the leaderboard download path, the network client, and the leaderboard client, with
 * this activity as its listener. The static activity field gives static methods such as
 * updateProfileData a Context, and it holds the instance created most recently. Most callbacks
 * only log; a login request opens the leaderboard login dialog, and an exit request finishes the
 * activity.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import app.util.AudioManager;
import app.util.ImageManager;
import app.util.PrefUtil;

import com.ValteVik.network.NetworkClient;

/**
 * The launcher activity: it hosts the native game, which reaches the leaderboard through
 * StaticLeaderBoardClient and the match server through NetworkClient.
 */
public class RuneMasterPuzzle extends Activity implements LeaderBoardClient.OnLeaderBoardClientEventListener {

	static {
		// A missing library throws UnsatisfiedLinkError as soon as the class loads.
		System.loadLibrary("game");
	}

	static final String TAG = "RuneMasterPuzzle";

	static RuneMasterPuzzle activity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		AudioManager.getInstance().init(this);
		ImageManager.getInstance().initManager(LeaderBoardClient.getDownloadCachePath(this) + "/images");
		new NetworkClient(this);
		StaticLeaderBoardClient.loadClient(this, this, null, null);
	}

	/**
	 * Keeps the profile that a match result brings, under the keys LeaderBoardClient uses.
	 */
	public static void updateProfileData(String grade, String rating, String win, String lose, String recent, String rune, String rank) {
		// Relies on the static activity, so it must not run before onCreate; each value is
		// committed synchronously.
		PrefUtil.setStrValue(activity, "grade", grade);
		PrefUtil.setStrValue(activity, "rating", rating);
		PrefUtil.setStrValue(activity, "win", win);
		PrefUtil.setStrValue(activity, "lose", lose);
		PrefUtil.setStrValue(activity, "recent", recent);
		PrefUtil.setStrValue(activity, "rune", rune);
		PrefUtil.setStrValue(activity, "rank", rank);
	}

	public void onLeaderBoardLogin() {
		Log.d(TAG, "onLeaderBoardLogin");
	}

	public void onNeedLoginDialog(boolean isRegistered) {
		StaticLeaderBoardClient.showLoginDialog();
	}

	public void onSendMyScoreResult(int key, int errorCode, String errorMsg) {
		Log.d(TAG, "onSendMyScoreResult " + key + " " + errorCode + " " + errorMsg);
	}

	public void onMyProfileReceived(boolean res) {
		Log.d(TAG, "onMyProfileReceived " + res);
	}

	public void onSyncPurchaseInfoResult(boolean res) {
		Log.d(TAG, "onSyncPurchaseInfoResult " + res);
	}

	public void onNeedExitApplication() {
		finish();
	}

	public void onGameCenterAccountChecked(boolean hasAccount) {
		Log.d(TAG, "onGameCenterAccountChecked " + hasAccount);
	}

	public void onImageDownloadResult(int key, boolean res, String filename) {
		Log.d(TAG, "onImageDownloadResult " + key + " " + res + " " + filename);
	}
}
