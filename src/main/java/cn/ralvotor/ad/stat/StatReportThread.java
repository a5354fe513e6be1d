/*
 * Background thread that builds a StatRequest from the host and payload, encodes it as JSON and
 * posts it with StatHttpSender. Only the outcome is logged.
 */
package cn.ralvotor.ad.stat;

import java.io.IOException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

import cn.ralvotor.ad.util.AdLogger;
import cn.ralvotor.ad.model.StatRequest;

class StatReportThread extends Thread {
	final StatManager host;
	private final String payload;

	StatReportThread(StatManager host, String payload) {
		this.host = host;
		this.payload = payload;
	}

	@Override
	public void run() {
		StatRequest request = StatManager.buildRequest(host, payload);
		try {
			String jsonString = StatJsonEncoder.encode(request);
			String responseStr = StatHttpSender.create(host.context).post("http://www.ralvotor.cn/add/adrequest/stat.do", jsonString);
			// A reply of "fail", in any letter case, is logged as failure and any other reply as
			// success; encoding and network errors are only logged, with no retry.
			if (responseStr.equalsIgnoreCase("fail")) {
				AdLogger.info("send did failure");
			} else {
				AdLogger.info("send did success");
			}
		} catch (JSONException e) {
			AdLogger.error(e.getMessage());
		} catch (ConnectTimeoutException e) {
			AdLogger.error(e.getMessage());
		} catch (IOException e) {
			AdLogger.error(e.getMessage());
		}
	}

}
