// Stand-in for the ad SDK's StatHttpSender: posts JSON and returns the reply text. Not the real
// SDK.
package cn.ralvotor.ad.stat;

import android.content.Context;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

final class StatHttpSender {

	static StatHttpSender create(Context context) {
		return new StatHttpSender();
	}

	/** Returns the reply body whatever the status; an empty reply gives "". */
	String post(String url, String json) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		// http only: httpclient's default SSL setup clashes with the old org.apache.http.conn.ssl
		// classes that Android bundles.
		try (CloseableHttpClient client = HttpClients.createMinimal(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))) {
			return client.execute(post, response -> response.getEntity() == null
					? "" : EntityUtils.toString(response.getEntity(), "UTF-8"));
		}
	}
}
