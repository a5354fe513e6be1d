/*
 * Runs HttpCommand, JSONCommand and UnzipCommand end to end under Robolectric. Requests go either
 * to the TestEnv API server or to Raw, a one-shot socket server that records the request and sends
 * back a hand-written reply. run() starts a command and blocks until its completion fires, so the
 * assertions read a finished command. The cases cover a POST, a download with progress,
 * cached-file reuse, short bodies, cancellation, the JSON envelope with its errors, and zip
 * extraction with renaming and rejection.
 */
package app.pattern;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import app.util.DigestUtil;
import com.ValteVik.RMSingle.R;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
	static final String HOST = "http://a-server.leaderboard.example/";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	int fired;

	<T extends SimpleCommand> T run(T c) throws Exception {
		// fired is reset before execute, so an earlier command's count can't end the wait early.
		fired = 0;
		c.setOnCommandResult(x -> fired++);
		c.execute();
		TestEnv.waitFor(() -> fired > 0);
		return c;
	}

	/** Takes one request on a free port, keeps it, and answers reply (or holds the line when null). */
	static class Raw extends Thread {
		/**
		 * Port 0 picks a free port and the backlog is 1; because the socket is bound in the field
		 * initializer, url() is valid as soon as the constructor returns.
		 */
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final String reply;
		volatile String request;

		Raw(String reply) throws IOException { this.reply = reply; start(); }

		String url() { return "http://127.0.0.1:" + ss.getLocalPort() + "/x"; }

		public void run() {
			try (ServerSocket s = ss; Socket c = s.accept()) {
				InputStream in = c.getInputStream();
				StringBuilder sb = new StringBuilder();
				// Reads byte by byte until the blank line that ends the headers, or until end of
				// stream; each byte is cast to a char, so only ASCII headers survive intact.
				for (int b; !sb.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0;) sb.append((char) b);
				Matcher m = Pattern.compile("(?i)content-length: *(\\d+)").matcher(sb);
				// Then reads exactly Content-Length body bytes, or none when the header is absent,
				// so request holds the headers plus the POST body.
				request = sb + new String(in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0), UTF_8);
				// With no reply set, the read blocks until the client closes, which keeps the
				// request hanging for the cancel test.
				if (reply == null) in.read();
				else c.getOutputStream().write(reply.getBytes(UTF_8));
			} catch (IOException e) {
			}
		}
	}

	@Test
	public void httpPostDownloadReuseAndShortBody() throws Exception {
		// HOST requests are answered by the stub API server from TestEnv.
		TestEnv.api();
		HttpCommand post = new HttpCommand();
		post.setUrl(HOST + "api/RegisterMember");
		post.addPostVariable("id", "w5http");
		post.addPostVariable("password", "p");
		post.addPostVariable("nickname", "Nick W5");
		run(post);
		assertEquals(0, post.getErrorCode());
		// The register call returns the given nickname inside the response's body object.
		assertEquals("Nick W5", new JSONObject(post.getResponseText()).getJSONObject("body").getString("nickname"));

		byte[] data = new byte[50000];
		new Random(5).nextBytes(data);
		File served = new File(TestEnv.SERVED, "w5dl.bin");
		Files.write(served.toPath(), data);
		// The folders a/b don't exist yet, so the download has to create the parent folders.
		String out = tmp.getRoot() + "/a/b/dl.bin";
		List<long[]> progress = new ArrayList<>();
		HttpCommand dl = new HttpCommand();
		dl.setUrl(HOST + "w5dl.bin");
		dl.setFilename(out);
		dl.setOnHttpCommandProgressListener((c, total, loaded) -> progress.add(new long[] { total, loaded }));
		run(dl);
		assertEquals(0, dl.getErrorCode());
		assertArrayEquals(data, Files.readAllBytes(new File(out).toPath()));
		// The very first progress report already carries the full size, 50000, as its total.
		assertEquals(data.length, progress.get(0)[0]);
		assertTrue(progress.get(0)[1] > 0);

		// With the served file deleted, only reuse of the existing dl.bin can succeed; without
		// reuse the same URL returns 404, which maps to ERR_HTTP_INTERNAL_ERROR.
		served.delete();
		HttpCommand again = new HttpCommand();
		again.setUrl(HOST + "w5dl.bin");
		again.setFilename(out);
		again.setReuseCachedFile(true);
		assertEquals(0, run(again).getErrorCode());
		again = new HttpCommand();
		again.setUrl(HOST + "w5dl.bin");
		again.setFilename(out);
		assertEquals(again.ERR_HTTP_INTERNAL_ERROR, run(again).getErrorCode());
		assertEquals(404, again.getStatusCode());

		// Both replies are 200 with the 3-byte body "abc": with no length and the connection
		// closed, the file is reported as ERR_HTTP_INVALID_SIZE; with Content-Length 10, some
		// nonzero error code is expected.
		assertEquals(dl.ERR_HTTP_INVALID_SIZE, shortBody("Connection: close"));
		assertNotEquals(0, shortBody("Content-Length: 10"));
	}

	int shortBody(String head) throws Exception {
		HttpCommand c = new HttpCommand();
		c.setUrl(new Raw("HTTP/1.1 200 OK\r\n" + head + "\r\n\r\nabc").url());
		c.setFilename(tmp.getRoot() + "/short.bin");
		return run(c).getErrorCode();
	}

	@Test
	public void httpCancelStopsCompletion() throws Exception {
		// A null reply keeps this request hanging, so cancel() arrives before any answer.
		Raw raw = new Raw(null);
		HttpCommand held = new HttpCommand();
		int[] n = { 0 };
		held.setOnCommandResult(c -> n[0]++);
		held.setUrl(raw.url());
		held.execute();
		TestEnv.waitFor(() -> raw.request != null);
		held.cancel();

		TestEnv.api();
		HttpCommand done = new HttpCommand();
		done.setOnCommandResult(c -> n[0]++);
		done.setUrl(HOST + "api/GetProfile");
		done.execute();
		long end = System.currentTimeMillis() + 10000;
		while (!done.hasMessages(1) && System.currentTimeMillis() < end) Thread.sleep(5);
		done.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither command may count: the first was cancelled while waiting, the second after its
		// message was already queued.
		assertEquals(0, n[0]);
	}

	@Test
	public void jsonCommandFieldsBodyAndErrors() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// With no active network the command ends with ERR_JSON_NO_CONNECTION, and a 10 ms idle of
		// the main looper is enough for it to fire.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		JSONCommand c = new JSONCommand(ctx, HOST + "api/GetProfile", "1");
		c.setOnCommandResult(x -> fired++);
		c.execute();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(1, fired);
		assertEquals(JSONCommand.ERR_JSON_NO_CONNECTION, c.getErrorCode());
		assertEquals(ctx.getString(R.string.json_err_no_connection), c.getErrorMsg());

		TestEnv.connect(ctx);
		// Content-Length 48 is exactly the envelope's length; errorCode arrives as the string "7"
		// and is read back as the int 7.
		Raw raw = new Raw("HTTP/1.1 200 OK\r\nContent-Length: 48\r\n\r\n{\"errorCode\":\"7\",\"errorMsg\":\"no\",\"body\":{\"k\":1}}");
		c = new JSONCommand(ctx, raw.url(), "m5");
		c.addPostBodyVariable("score", "9");
		run(c);
		assertEquals(7, c.getErrorCode());
		assertEquals("no", c.getErrorMsg());
		assertEquals(1, c.getBody().getInt("k"));
		// Besides the caller's score, every request must carry memberUid, deviceId, a SHA-1 ticket
		// the test computes, version and langType.
		for (String f : new String[] { "memberUid=m5", "deviceId=device-1", "ticket=" + DigestUtil.sha1("1eeice-1"),
				"version=1.0", "langType=en", "score=9" })
			assertTrue(f, raw.request.contains(f));

		TestEnv.api();
		// An unknown API call maps to ERR_JSON_SERVER_ERROR and a plain-text reply to
		// ERR_JSON_INVALID_FORMAT, and each has its own string resource as the message.
		c = run(new JSONCommand(ctx, HOST + "api/NoSuchCall", ""));
		assertEquals(JSONCommand.ERR_JSON_SERVER_ERROR, c.getErrorCode());
		assertEquals(ctx.getString(R.string.json_err_server_error), c.getErrorMsg());
		Files.write(new File(TestEnv.SERVED, "w5.txt").toPath(), "plain text".getBytes(UTF_8));
		c = run(new JSONCommand(ctx, HOST + "w5.txt", ""));
		assertEquals(JSONCommand.ERR_JSON_INVALID_FORMAT, c.getErrorCode());
		assertEquals(ctx.getString(R.string.json_err_invalid_format), c.getErrorMsg());
	}

	/**
	 * Each file entry's content is its own name, so extracted files can be checked by reading
	 * them; names ending in "/" become folder entries with no data.
	 */
	File zip(String... entries) throws IOException {
		File f = tmp.newFile();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (String e : entries) {
				z.putNextEntry(new ZipEntry(e));
				if (!e.endsWith("/")) z.write(e.getBytes(UTF_8));
			}
		}
		return f;
	}

	UnzipCommand unzip(File zip, File target, boolean changeExt, List<String> told) throws Exception {
		UnzipCommand u = new UnzipCommand();
		u.setZipFilename(zip.getPath());
		u.setTargetPath(target.getPath());
		u.setChangeExt(changeExt);
		// Records each entry relative to the target, with its 0-based index and the entry count,
		// for example "/d/b.jpg 2/5".
		u.setOnUnzipFileListener((name, total, done) -> told.add(name.substring(target.getPath().length()) + " " + done + "/" + total));
		return run(u);
	}

	@Test
	public void unzipExtractsRenamesAndRefuses() throws Exception {
		File zip = zip("a.txt", "d/", "d/b.jpg", "d/e/c.png", "s.mp3");
		File plain = tmp.newFolder(), renamed = tmp.newFolder();
		List<String> told = Collections.synchronizedList(new ArrayList<>());
		assertEquals(0, unzip(zip, plain, false, told).getErrorCode());
		assertEquals(Arrays.asList("/a.txt 0/5", "/d/ 1/5", "/d/b.jpg 2/5", "/d/e/c.png 3/5", "/s.mp3 4/5"), told);
		assertEquals("d/e/c.png", new String(Files.readAllBytes(new File(plain, "d/e/c.png").toPath()), UTF_8));
		assertTrue(new File(plain, "d").isDirectory());
		// No open descriptor of this process may still point at the zip, so the command has to
		// close it; the check reads Linux /proc.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(zip.getCanonicalFile(), fd.getCanonicalFile());

		assertEquals(0, unzip(zip, renamed, true, new ArrayList<>()).getErrorCode());
		// With changeExt, the jpg, png and mp3 files get the extensions daj, dap and dam instead
		// and the original names are not written, while txt is unchanged.
		for (String f : new String[] { "a.txt", "d/b.daj", "d/e/c.dap", "s.dam" })
			assertTrue(f, new File(renamed, f).isFile());
		assertFalse(new File(renamed, "d/b.jpg").exists());

		File inner = new File(tmp.newFolder(), "t");
		// The entry ../w5x.txt would land outside the target folder, so the command must fail with
		// ERR_UNZIP_INVALID_FORMAT and write nothing above it; a file that is not a zip fails the
		// same way.
		UnzipCommand bad = unzip(zip("ok.txt", "../w5x.txt"), inner, false, new ArrayList<>());
		assertEquals(bad.ERR_UNZIP_INVALID_FORMAT, bad.getErrorCode());
		assertFalse(new File(inner.getParentFile(), "w5x.txt").exists());
		File notZip = tmp.newFile();
		Files.write(notZip.toPath(), "not a zip".getBytes(UTF_8));
		assertEquals(bad.ERR_UNZIP_INVALID_FORMAT, unzip(notZip, inner, false, new ArrayList<>()).getErrorCode());
	}
}
