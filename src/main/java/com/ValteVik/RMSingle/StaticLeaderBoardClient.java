/*
 * Routes leaderboard calls to one LeaderBoardClient so that they run on a single thread.
 * loadClient creates the client and records the id of the calling thread. Each public method then
 * calls the client directly when it runs on that thread, and otherwise posts a message to the
 * static handler, whose switch makes the same call. Calls that return a request id go through
 * sendAndWait, which blocks until the handler has stored that id in requestId. loadClient must run
 * first, because client stays null until then.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class StaticLeaderBoardClient {

	static LeaderBoardClient client = null;

	/**
	 * Zero until loadClient runs; compared with the current thread id to choose between a direct
	 * call and a posted message.
	 */
	static long mainThreadId = 0;

	static final int MSG_LOGOUT = 1;
	static final int MSG_SHOW_BOARD_LIST = 2;
	static final int MSG_SEND_MY_SCORE = 3;
	static final int MSG_CANCEL_SEND_MY_SCORE = 4;
	static final int MSG_SHOW_REGISTER_DIALOG = 5;
	static final int MSG_SHOW_LOGIN_DIALOG = 6;
	static final int MSG_REQUEST_MY_PROFILE = 7;
	static final int MSG_DOWNLOAD_IMAGE = 8;
	static final int MSG_SHOW_MULTI_BOARD_LIST = 9;

	/**
	 * Shared result slot, written by the handler cases that return an id and read by sendAndWait
	 * once its own message has been handled.
	 */
	static int requestId;
	static Message pendingMessage = null;
	/**
	 * Built without a Looper argument, so it delivers on the Looper of the thread that initializes
	 * this class; its own monitor is the one sendAndWait waits on.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOGOUT:
				client.logout();
				break;
			case MSG_SHOW_BOARD_LIST:
				client.showBoardList(false);
				break;
			case MSG_SEND_MY_SCORE:
				requestId = client.sendMyScore((String) msg.obj, msg.arg1);
				break;
			case MSG_CANCEL_SEND_MY_SCORE:
				client.cancelRequest(msg.arg1);
				break;
			case MSG_SHOW_REGISTER_DIALOG:
				client.showRegisterDialog();
				break;
			case MSG_SHOW_LOGIN_DIALOG:
				client.showLoginDialog();
				break;
			case MSG_REQUEST_MY_PROFILE:
				requestId = client.requestMyProfile();
				break;
			case MSG_DOWNLOAD_IMAGE:
				requestId = client.requestDownloadImage((String) msg.obj);
				break;
			case MSG_SHOW_MULTI_BOARD_LIST:
				client.showBoardList(true);
				break;
			}
			// The same object that sendAndWait locks; clearing pendingMessage is the wake-up
			// condition, so other messages pass through without notifying.
			synchronized (this) {
				if (msg == pendingMessage) {
					pendingMessage = null;
					notifyAll();
				}
			}
			super.handleMessage(msg);
		}
	};


	public static LeaderBoardClient loadClient(Activity activity,
			LeaderBoardClient.OnLeaderBoardClientEventListener listener, String gameCenterName,
			String gameCenterUserId) {
		client = new LeaderBoardClient(activity, listener, gameCenterName,
				gameCenterUserId);
		mainThreadId = Thread.currentThread().getId();
		return client;
	}

	public static int requestDownloadImage(String url) {
		long id = Thread.currentThread().getId();
		if (id == mainThreadId) {
			return client.requestDownloadImage(url);
		} else {
			// The url travels in msg.obj and is cast back to String in the handler.
			Message msg = handler.obtainMessage(MSG_DOWNLOAD_IMAGE, url);
			return sendAndWait(msg);
		}
	}

	public static void logout() {
		long id = Thread.currentThread().getId();
		if (id == mainThreadId) {
			client.logout();
		} else {
			// No result is needed, so the caller does not wait.
			handler.sendMessage(handler.obtainMessage(MSG_LOGOUT));
		}
	}

	public static void showBoardList() {
		long id = Thread.currentThread().getId();
		if (id == mainThreadId) {
			client.showBoardList(false);
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_BOARD_LIST));
		}
	}
	
	public static void showMultiBoardList(){
		long id = Thread.currentThread().getId();
		if(id == mainThreadId){
			client.showBoardList(true);
		}else{
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_MULTI_BOARD_LIST));
		}
	}

	public static int sendMyScore(String boardCode, int score) {
		long id = Thread.currentThread().getId();
		if (id == mainThreadId) {
			return client.sendMyScore(boardCode, score);
		} else {
			Message msg = handler.obtainMessage(MSG_SEND_MY_SCORE, boardCode);
			// The score rides in arg1 and the board code in obj, as the MSG_SEND_MY_SCORE case
			// reads them.
			msg.arg1 = score;
			return sendAndWait(msg);
		}
	}

	public static void cancelRequest(int id) {
		long threadId = Thread.currentThread().getId();
		if (threadId == mainThreadId) {
			client.cancelRequest(id);
		} else {
			// The id to cancel goes in arg1; arg2 is unused.
			handler.sendMessage(handler.obtainMessage(MSG_CANCEL_SEND_MY_SCORE,
					id, 0));
		}
	}

	public static void showRegisterDialog() {
		long id = Thread.currentThread().getId();
		if (id == mainThreadId) {
			client.showRegisterDialog();
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_REGISTER_DIALOG));
		}
	}

	public static void showLoginDialog() {
		long id = Thread.currentThread().getId();
		if (id == mainThreadId) {
			client.showLoginDialog();
		} else {
			handler.sendMessage(handler.obtainMessage(MSG_SHOW_LOGIN_DIALOG));
		}
	}

	public static int requestMyProfile() {
		long id = Thread.currentThread().getId();
		if (id == mainThreadId) {
			return client.requestMyProfile();
		} else {
			return sendAndWait(handler.obtainMessage(MSG_REQUEST_MY_PROFILE));
		}
	}

	/**
	 * Sends a request to the main thread and waits until its case has set requestId, so a caller
	 * on another thread gets the id of its own request. One such caller waits at a time.
	 */
	static synchronized int sendAndWait(Message msg) {
		// wait releases this monitor so handleMessage can take it, clear pendingMessage and
		// notify; the loop re-checks after each wake-up, and on interrupt it stops waiting and
		// returns whatever requestId then holds.
		synchronized (handler) {
			pendingMessage = msg;
			handler.sendMessage(msg);
			while (pendingMessage == msg) {
				try {
					handler.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
			return requestId;
		}
	}

}
