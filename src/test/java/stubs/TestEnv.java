package stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: the HTTP stand-in, a device's network, and waiting on the main looper. */
public final class TestEnv {

	public static final File SERVED = new File("target/served");

	static ApiServer api;

	/** The HTTP stand-in, started once for the run; it serves the files under target/served. */
	public static synchronized ApiServer api() throws Exception {
		if (api == null) {
			SERVED.mkdirs();
			api = new ApiServer(SERVED);
			api.start();
		}
		return api;
	}

	/** A connected network and a device id, as a device has. */
	public static void connect(Context context) {
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
