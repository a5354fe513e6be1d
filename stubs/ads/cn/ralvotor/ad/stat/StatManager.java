// Stand-in for the ad SDK's StatManager: reports ad stats on a background thread. Not the real
// SDK.
package cn.ralvotor.ad.stat;

import android.content.Context;

import cn.ralvotor.ad.model.StatRequest;

public class StatManager {
	final Context context;

	public StatManager(Context context) {
		this.context = context;
	}

	static StatRequest buildRequest(StatManager manager, String payload) {
		return new StatRequest(manager.context.getPackageName(), payload);
	}

	public void report(String payload) {
		new StatReportThread(this, payload).start();
	}
}
