/*
 * Tests SimpleHttpClient, ImageManager, ImageUtil and AudioManager under Robolectric. Files are
 * served by the TestEnv stub server, and sound plays through Robolectric's media-player shadow.
 */
package app.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import com.ValteVik.RMSingle.RuneMasterPuzzle;
import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import stubs.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	static final String HOST = "http://a-server.leaderboard.example/";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keeps the last progress pair and the outcome; a download into a file leaves the response
	 * text empty, which is why success reads "ok ".
	 */
	static class Rec implements SimpleHttpClient.OnSimpleHttpEventListener {
		String result;
		long current, total;

		public void onDownloadProgress(SimpleHttpClient c, long cur, long tot) { current = cur; total = tot; }
		public void onDownloadSucceeded(SimpleHttpClient c) { result = "ok " + c.getResponseText(); }
		public void onDownloadFailed(SimpleHttpClient c) { result = "failed"; }
	}

	Rec get(String name, String path) throws Exception {
		Rec r = new Rec();
		SimpleHttpClient c = new SimpleHttpClient(null);
		// With a path the body is written to that file, and without one it is kept as response
		// text; either call must return true.
		assertTrue(path == null ? c.executeGet(HOST + name, r, null, null) : c.executeGet(HOST + name, path, r, null, null));
		TestEnv.waitFor(() -> r.result != null);
		return r;
	}

	File serve(String name, int w, int h) {
		File f = new File(TestEnv.SERVED, name);
		assertTrue(ImageUtil.saveBitmapToPng(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), f.getPath()));
		return f;
	}

	@Test
	public void simpleHttpClientTextFileAndFailure() throws Exception {
		TestEnv.api();
		byte[] data = new byte[30000];
		new Random(7).nextBytes(data);
		Files.write(new File(TestEnv.SERVED, "w5s.bin").toPath(), data);
		Files.write(new File(TestEnv.SERVED, "w5s.txt").toPath(), "hello w5".getBytes(UTF_8));
		assertEquals("ok hello w5", get("w5s.txt", null).result);
		File out = tmp.newFile();
		Rec r = get("w5s.bin", out.getPath());
		assertEquals("ok ", r.result);
		// After the file download, the last progress report has current equal to total, the full
		// 30000 bytes.
		assertEquals(data.length, r.total);
		assertEquals(data.length, r.current);
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		// A missing file fails in both modes.
		assertEquals("failed", get("w5none.bin", out.getPath()).result);
		assertEquals("failed", get("w5none.txt", null).result);
	}

	@Test
	public void imageManagerSharesOneDownloadAndCaches() throws Exception {
		TestEnv.api();
		// Building RuneMasterPuzzle runs its onCreate, which sets up ImageManager's cache folder.
		Robolectric.buildActivity(RuneMasterPuzzle.class).setup();
		// The nanoTime suffix keeps the URL new, so no image cached by an earlier run can answer
		// it.
		String name = "w5img" + System.nanoTime() + ".png", url = HOST + name;
		File served = serve(name, 3, 2);
		List<Bitmap> got = new ArrayList<>();
		// Results arrive as events that carry the ImageTask, and only the ones for this URL are
		// counted.
		EventDispatcher.getInstance().addEventListener(ImageManager.EVT_IMAGE_EVENT, (id, d) -> {
			if (((ImageManager.ImageTask) d).getImageUrl().equals(url)) got.add(((ImageManager.ImageTask) d).getBitmap());
		});
		ImageManager m = ImageManager.getInstance();
		// Two requests for the same URL must share one download and produce a single event.
		m.requestImage(url);
		m.requestImage(url);
		TestEnv.waitFor(() -> !got.isEmpty() && m.currentThreadCount == 0);
		assertEquals(1, got.size());
		assertEquals(3, got.get(0).getWidth());

		// The served image changes to 5 by 5, but the next request must come from the cache and
		// still be 3 pixels wide.
		serve(name, 5, 5);
		m.requestImage(url);
		TestEnv.waitFor(() -> got.size() == 2);
		assertEquals(3, got.get(1).getWidth());
		served.delete();

		// One request more than MAX_THREAD_COUNT is made; the thread count stays at the maximum,
		// and cancelling the last request removes it from requestMap.
		for (int i = 0; i <= m.MAX_THREAD_COUNT; i++) m.requestImage(url + i);
		m.cancelImageRequest(url + m.MAX_THREAD_COUNT);
		assertEquals(m.MAX_THREAD_COUNT, m.currentThreadCount);
		assertFalse(m.requestMap.containsKey(url + m.MAX_THREAD_COUNT));
		// None of these URLs exist on the server, so every download fails, yet the thread count
		// and requestMap must still drain to zero.
		TestEnv.waitFor(() -> m.currentThreadCount == 0 && m.requestMap.isEmpty());
	}

	@Test
	public void imageUtilSavesLoadsAndDownloadsWithCache() throws Exception {
		// The sub folder doesn't exist yet, so saving must create it.
		String dir = tmp.getRoot() + "/sub";
		assertTrue(ImageUtil.saveBitmapToPng(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), dir + "/w5.png"));
		assertEquals(3, ImageUtil.createImageFromFile(dir + "/w5.png").getHeight());
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// The file name is looked up inside the given folder.
		assertTrue(ImageUtil.setImageViewBitmapFromFile("w5.png", view, dir));
		assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		TestEnv.api();
		File served = serve("w5u.png", 2, 2);
		String cache = tmp.getRoot() + "/cache.dat";
		// With the cache on, the second call returns the stored 2-pixel image even though a
		// 6-pixel image is now served; with the cache off, the new image is fetched.
		assertEquals(2, ImageUtil.downloadImageFromUrl(HOST + "w5u.png", cache, true).getWidth());
		serve("w5u.png", 6, 6);
		assertEquals(2, ImageUtil.downloadImageFromUrl(HOST + "w5u.png", cache, true).getWidth());
		assertEquals(6, ImageUtil.downloadImageFromUrl(HOST + "w5u.png", cache, false).getWidth());
		served.delete();
	}

	@Test
	public void audioPlaysFromFileCompletesOnceAndStops() throws Exception {
		File f = tmp.newFile("s.mp3");
		// Every file descriptor maps to one data source registered as 1000 ms long, so the shadow
		// media player can play any file.
		DataSource.setFileDescriptorTransform((fd, offset) -> "w5-sound");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new FileDescriptor()), new ShadowMediaPlayer.MediaInfo(1000, 10));
		AudioManager a = AudioManager.getInstance();
		int[] n = { 0, 0 };
		// A name plus a folder plays that file; after 3 s of idling playback has ended, the
		// completion has run once and the position is back at 0.
		assertTrue(a.playFromFile("s.mp3", () -> n[0]++, f.getParent()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, n[0]);
		assertEquals(0, a.getCurrentPostion());

		// A full path with a null folder also plays; calling stop() midway must keep the
		// completion from running, and a missing file makes playFromFile return false.
		assertTrue(a.playFromFile(f.getPath(), () -> n[1]++, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(a.getCurrentPostion() > 0);
		a.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, n[1]);
		assertFalse(a.playFromFile("none.mp3", () -> n[1]++, f.getParent()));
	}
}
