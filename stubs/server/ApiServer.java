// Stand-in for the game's server, run on this machine (127.0.0.1:80) for runs and tests.
// It is not the real server: it keeps everything in memory and answers from what it is sent.
// Serves the leaderboard API under /api/, the ad stat POST and files from a folder.
// Start by hand: java stubs/server/ApiServer.java [folder]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer
{
	/** Rank entries per GetRankList page. */
	public static final int PAGE_SIZE = 10;

	/**
	 * Fixed boards (code, name). GetBoardList with type "S" or "M" lists the fixed boards whose code
	 * starts with that letter, then every other boardCode that has received a score and starts with
	 * it (named by its code), in the order of their first score.
	 */
	static final String[][] BOARDS = { { "S01", "Single Classic" }, { "S02", "Single Time Attack" }, { "M01", "Multi Battle" } };

	/** Runes a paid order adds: the trailing number of its itemId (up to 9 digits), else 1. */
	static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d{1,9})$");

	/** A stat's payload: the string value of the "payload" key in the JSON that the ad SDK posts. */
	static final Pattern STAT_PAYLOAD = Pattern.compile("\"payload\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	/** Ad stat bodies received at /add/adrequest/stat.do, in order (empty ones included). */
	public final List<String> statBodies = Collections.synchronizedList(new ArrayList<String>());

	static class Member
	{
		String uid, id, password, nickname, exType, exId;
		// starting profile of a new member
		String profileImage = "", grade = "1";
		int rating = 1000, win = 0, lose = 0, recent = 0, rune = 0;
	}

	static class Score
	{
		String uid, board;
		long score, time, seq;
	}

	static class Fail extends RuntimeException
	{
		final String code;
		Fail(String code, String msg) { super(msg); this.code = code; }
	}

	final File folder;
	HttpServer server;
	ExecutorService executor;

	// all guarded by this
	final Map<String, Member> members = new LinkedHashMap<String, Member>();
	final List<Score> scores = new ArrayList<Score>();
	final Set<String> paidOrders = new HashSet<String>();
	final Set<String> syncedOrders = new HashSet<String>();
	int lastUid = 0;
	long lastSeq = 0;

	public ApiServer(File folder)
	{
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException
	{
		new ApiServer(args.length > 0 ? new File(args[0]) : null).start();
		System.out.println("ApiServer (stand-in) listening on 127.0.0.1:80");
	}

	/** Binds 127.0.0.1:80. The JDK's server channel sets SO_REUSEADDR, so stop() then start() rebinds. */
	public synchronized void start() throws IOException
	{
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			} catch (BindException e) {
				if (attempt >= 20) throw e;
				try { Thread.sleep(100); } catch (InterruptedException ie) { throw e; }
			}
		}
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public synchronized void stop()
	{
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** A test's own call: the order counts as paid from now on. */
	public synchronized void markPaid(String orderId)
	{
		paidOrders.add(orderId);
	}

	void handle(HttpExchange ex)
	{
		try {
			String path = ex.getRequestURI().getPath();
			byte[] in = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/api/")) {
				Map<String, String> p = new HashMap<String, String>();
				parseForm(ex.getRequestURI().getRawQuery(), p);
				parseForm(new String(in, StandardCharsets.UTF_8), p);
				String answer = api(path.substring(5), p);
				if (answer == null) send(ex, 404, "text/plain", "not found");
				else send(ex, 200, "application/json; charset=UTF-8", answer);
			} else if (path.equals("/add/adrequest/stat.do")) {
				String body = new String(in, StandardCharsets.UTF_8);
				statBodies.add(body);
				Matcher payload = STAT_PAYLOAD.matcher(body);
				send(ex, 200, "text/plain; charset=UTF-8", payload.find() && !payload.group(1).isEmpty() ? "ok" : "fail");
			} else {
				sendFile(ex, path);
			}
		} catch (Throwable th) {
			th.printStackTrace();
			try { send(ex, 500, "text/plain", "error"); } catch (Throwable ignored) { }
		} finally {
			ex.close();
		}
	}

	/** Answers one API call as JSON, or null for an unknown call. */
	synchronized String api(String name, Map<String, String> p)
	{
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		try {
			switch (name) {
			case "Login": {
				Member m = null;
				for (Member x : members.values()) {
					if (x.id.equals(p.get("id"))) m = x;
				}
				if (m == null || !m.password.equals(p.get("password"))) throw new Fail("1", "Unknown id or wrong password.");
				profile(m, body);
				break;
			}
			case "RegisterMember": {
				String id = arg(p, "id"), password = arg(p, "password"), nickname = arg(p, "nickname");
				if (id.isEmpty() || password.isEmpty()) throw new Fail("2", "Enter an id and a password.");
				for (Member x : members.values()) {
					if (x.id.equals(id)) throw new Fail("3", "The id is already taken.");
				}
				Member m = new Member();
				m.uid = String.valueOf(++lastUid);
				m.id = id;
				m.password = password;
				m.nickname = nickname.isEmpty() ? id : nickname;
				m.exType = arg(p, "exType");
				m.exId = arg(p, "exId");
				members.put(m.uid, m);
				body.put("memberUid", m.uid);
				body.put("nickname", m.nickname);
				break;
			}
			case "CheckRegistration": {
				Member m = null;
				String exType = arg(p, "exType"), exId = arg(p, "exId");
				for (Member x : members.values()) {
					if (m == null && !exId.isEmpty() && x.exType.equals(exType) && x.exId.equals(exId) && x.password.equals(p.get("password"))) m = x;
				}
				if (m == null) throw new Fail("4", "unknown member");
				body.put("memberUid", m.uid);
				body.put("nickname", m.nickname);
				body.put("id", m.id);
				break;
			}
			case "GetProfile":
				profile(member(p), body);
				break;
			case "SetProfile": {
				Member m = member(p);
				String nickname = arg(p, "nickname");
				if (nickname.trim().isEmpty()) throw new Fail("6", "Enter a nickname.");
				m.nickname = nickname;
				body.put("nickname", nickname);
				break;
			}
			case "SetScore": {
				Member m = member(p);
				Score s = new Score();
				s.uid = m.uid;
				s.board = arg(p, "boardCode");
				try {
					s.score = Long.parseLong(arg(p, "score").trim());
				} catch (NumberFormatException e) {
					throw new Fail("2", "Invalid score.");
				}
				if (s.board.isEmpty()) throw new Fail("2", "Missing boardCode.");
				s.time = System.currentTimeMillis();
				s.seq = ++lastSeq;
				scores.add(s);
				break;
			}
			case "SyncPurchaseInfo": {
				Member m = member(p);
				String orderId = arg(p, "orderId");
				if (!paidOrders.contains(orderId)) throw new Fail("5", "The order is not paid.");
				if (syncedOrders.add(orderId)) {
					Matcher mt = TRAILING_NUMBER.matcher(arg(p, "itemId"));
					m.rune += mt.find() ? Integer.parseInt(mt.group(1)) : 1;
				}
				body.put("rune", m.rune);
				break;
			}
			case "GetBoardList": {
				String type = arg(p, "type");
				if (!type.equals("S") && !type.equals("M")) throw new Fail("2", "Unknown board type.");
				Set<String> codes = new HashSet<String>();
				List<Object> list = new ArrayList<Object>();
				for (String[] b : BOARDS) {
					if (b[0].startsWith(type) && codes.add(b[0])) list.add(map("boardCode", b[0], "name", b[1]));
				}
				for (Score s : scores) {
					if (s.board.startsWith(type) && codes.add(s.board)) list.add(map("boardCode", s.board, "name", s.board));
				}
				body.put("boardList", list);
				break;
			}
			case "GetRankList":
				rankList(p, body);
				break;
			default:
				return null;
			}
			return json(map("errorCode", "0", "errorMsg", "success", "body", body));
		} catch (Fail f) {
			return json(map("errorCode", f.code, "errorMsg", f.getMessage(), "body", new LinkedHashMap<String, Object>()));
		}
	}

	/**
	 * Entries are each member's best score on the board among scores set in the range (D: since
	 * today's midnight, W: the last 7 * 24 hours, T: all), sorted by score descending, ties by which
	 * entry reached its score first. A page holds PAGE_SIZE entries and starts after prevUid's entry
	 * (at the top when prevUid is empty or not in the range). myRank is 1 + the number of entries
	 * with a higher score, so tied scores share a rank, as in the list the app shows. An entry's
	 * "id" is the member's nickname, which the app shows in its nickname column.
	 */
	void rankList(Map<String, String> p, Map<String, Object> body)
	{
		String type = arg(p, "type"), board = arg(p, "boardCode"), me = arg(p, "memberUid"), prevUid = arg(p, "prevUid");
		long from;
		if (type.equals("D")) from = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		else if (type.equals("W")) from = System.currentTimeMillis() - 7L * 24 * 3600 * 1000;
		else if (type.equals("T")) from = Long.MIN_VALUE;
		else throw new Fail("2", "Unknown range type.");

		Map<String, Score> best = new LinkedHashMap<String, Score>();
		for (Score s : scores) {
			Score b = best.get(s.uid);
			if (s.board.equals(board) && s.time >= from && (b == null || s.score > b.score)) best.put(s.uid, s);
		}
		List<Score> ranked = new ArrayList<Score>(best.values());
		ranked.sort((a, b) -> a.score != b.score ? Long.compare(b.score, a.score) : Long.compare(a.seq, b.seq));

		int start = 0;
		for (int i = 0; i < ranked.size(); i++) {
			if (ranked.get(i).uid.equals(prevUid)) start = i + 1;
		}
		int end = Math.min(start + PAGE_SIZE, ranked.size());
		List<Object> list = new ArrayList<Object>();
		for (Score s : ranked.subList(start, end)) {
			list.add(map("id", members.get(s.uid).nickname, "score", s.score));
		}
		body.put("prevUid", end > start ? ranked.get(end - 1).uid : "");
		body.put("hasMore", end < ranked.size() ? "Y" : "N");
		for (Score s : ranked) {
			if (s.uid.equals(me)) {
				int myRank = 1;
				for (Score x : ranked) {
					if (x.score > s.score) myRank++;
				}
				body.put("myRank", myRank);
				body.put("totalCnt", ranked.size());
				body.put("myScore", s.score);
			}
		}
		body.put("rankList", list);
	}

	/** Profile fields; rank is 1 + the number of members with a higher rating. */
	void profile(Member m, Map<String, Object> body)
	{
		int rank = 1;
		for (Member x : members.values()) {
			if (x.rating > m.rating) rank++;
		}
		body.putAll(map("memberUid", m.uid, "nickname", m.nickname, "id", m.id, "profileImage", m.profileImage,
				"grade", m.grade, "rating", m.rating, "win", m.win, "lose", m.lose, "recent", m.recent,
				"rune", m.rune, "rank", rank, "today", LocalDate.now().toString()));
	}

	Member member(Map<String, String> p)
	{
		Member m = members.get(arg(p, "memberUid"));
		if (m == null) throw new Fail("4", "unknown member");
		return m;
	}

	static String arg(Map<String, String> p, String key)
	{
		String v = p.get(key);
		return v == null ? "" : v;
	}

	void sendFile(HttpExchange ex, String path) throws IOException
	{
		if (folder != null) {
			Path base = folder.toPath().toAbsolutePath().normalize();
			Path file = base.resolve(path.replaceFirst("^/+", "")).normalize();
			if (file.startsWith(base) && Files.isRegularFile(file)) {
				byte[] data = Files.readAllBytes(file);
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
				ex.getResponseBody().write(data);
				return;
			}
		}
		send(ex, 404, "text/plain", "not found");
	}

	static void send(HttpExchange ex, int status, String type, String text) throws IOException
	{
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
	}

	static void parseForm(String s, Map<String, String> p)
	{
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv = pair.split("=", 2);
			p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	static Map<String, Object> map(Object... kv)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Maps become objects, lists arrays, anything else a JSON string. */
	static String json(Object v)
	{
		StringBuilder sb = new StringBuilder();
		if (v instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			sb.append('[');
			for (Object o : (List<?>) v) {
				if (sb.length() > 1) sb.append(',');
				sb.append(json(o));
			}
			return sb.append(']').toString();
		}
		sb.append('"');
		for (char c : String.valueOf(v).toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
