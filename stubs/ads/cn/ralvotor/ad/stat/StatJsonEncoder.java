// Stand-in for the ad SDK's StatJsonEncoder: writes a stat request as JSON. Not the real SDK.
package cn.ralvotor.ad.stat;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ralvotor.ad.model.StatRequest;

final class StatJsonEncoder {

	static String encode(StatRequest request) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("packageName", request.packageName);
		json.put("payload", request.payload);
		return json.toString();
	}
}
