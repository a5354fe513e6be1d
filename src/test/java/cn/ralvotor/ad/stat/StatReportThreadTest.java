/*
 * Checks that StatManager.report posts its payload to the stub API server as a JSON body with a
 * payload field, then logs the outcome under the AdLogger tag: success for a normal payload, and
 * failure when an empty one is refused.
 */
package cn.ralvotor.ad.stat;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.ApiServer;
import stubs.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class StatReportThreadTest {

	@Test
	public void reportPostsThePayloadAsJsonAndLogsTheAnswer() throws Exception {
		ApiServer api = TestEnv.api();
		new StatManager(RuntimeEnvironment.getApplication()).report("stat-report");
		// The body is picked by its content rather than its position, so other entries in
		// statBodies don't affect the check.
		TestEnv.waitFor(() -> api.statBodies.stream().anyMatch(b -> b.contains("stat-report")));
		String body = api.statBodies.stream().filter(b -> b.contains("stat-report")).findFirst().get();
		assertEquals("stat-report", new JSONObject(body).getString("payload"));
		// The log line is only written once the reply arrives, so it gets a separate wait.
		TestEnv.waitFor(() -> ShadowLog.getLogsForTag("AdLogger").stream()
				.anyMatch(l -> l.msg.equals("send did success")));
	}

	@Test
	public void emptyPayloadIsAnsweredFailAndLoggedAsFailure() throws Exception {
		TestEnv.api();
		new StatManager(RuntimeEnvironment.getApplication()).report("");
		TestEnv.waitFor(() -> ShadowLog.getLogsForTag("AdLogger").stream()
				.anyMatch(l -> l.msg.equals("send did failure")));
	}
}
