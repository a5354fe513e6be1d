// Stand-in for the ad SDK's StatRequest: one ad stat to send. Not the real SDK.
package cn.ralvotor.ad.model;

public final class StatRequest {
	public final String packageName;
	public final String payload;

	public StatRequest(String packageName, String payload) {
		this.packageName = packageName;
		this.payload = payload;
	}
}
