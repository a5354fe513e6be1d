// Stand-in for the game's match server, run on this machine (127.0.0.1:10302 and 10301) for runs and tests.
// It is not the real server: it keeps players and their stats in memory and answers from what it is sent.
// 10302 speaks NetworkClient's field layout, 10301 NetworkClient2's (TestUnit).
// Start by hand: java stubs/server/MatchServer.java [pingSeconds]
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchServer
{
	/** Port in NetworkClient's layout (MATCH and RESULT carry rank, EXCEPTION carries the command). */
	public static final int PORT = 10302;
	/** Port in NetworkClient2's layout. */
	public static final int PORT2 = 10301;
	/** Code sent in EXCEPTION for a command the server does not know. */
	public static final String UNKNOWN_CODE = "404";

	static class Member
	{
		final String uid;
		String profileImage = "";
		int rating = 1000, win, lose, recent, rune;
		Member(String uid) { this.uid = uid; }
		/** 1 at the starting rating 1000, one more per 100 above it. */
		int grade() { return 1 + Math.max(0, (rating - 1000) / 100); }
	}

	static class Conn
	{
		final Socket socket;
		final boolean full; // true on 10302
		final PrintWriter out;
		Member member;
		String type, end; // end: "Y"/"N" once END came
		Conn other;
		boolean ready, started, rematch, closing;
		Conn(Socket socket, boolean full) throws IOException
		{
			this.socket = socket;
			this.full = full;
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		}
	}

	final long pingMillis;
	/** Prints every line in and out (main sets it). */
	public boolean echo;

	// all guarded by this
	final Map<String, Member> members = new HashMap<String, Member>();
	final List<Conn> conns = new ArrayList<Conn>();
	final Map<String, Conn> waiting = new HashMap<String, Conn>(); // CONNECT type -> player waiting for a match
	final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	final List<String> received = new ArrayList<String>();
	int trid;
	boolean running;
	Thread pinger;

	public MatchServer() { this(0); }

	/** pingMillis > 0: every pingMillis, PING goes to every connected player. */
	public MatchServer(long pingMillis) { this.pingMillis = pingMillis; }

	public static void main(String[] args) throws Exception
	{
		MatchServer server = new MatchServer(args.length > 0 ? Long.parseLong(args[0]) * 1000 : 0);
		server.echo = true;
		server.start();
		System.out.println("MatchServer (stand-in) listening on 127.0.0.1:" + PORT + " and " + PORT2);
		Thread.currentThread().join();
	}

	/** Binds 127.0.0.1:10302 and :10301 (SO_REUSEADDR, so stop() then start() rebinds). */
	public synchronized void start() throws IOException
	{
		if (running) return;
		running = true;
		try {
			listen(PORT, true);
			listen(PORT2, false);
		} catch (IOException e) {
			stop();
			throw e;
		}
		if (pingMillis > 0) {
			pinger = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(pingMillis);
						ping();
					}
				} catch (InterruptedException e) {
				}
			}, "match-ping");
			pinger.setDaemon(true);
			pinger.start();
		}
	}

	/** Closes the listeners and every client socket. Member stats stay with this object. */
	public synchronized void stop()
	{
		running = false;
		for (ServerSocket ss : listeners) close(ss);
		for (Conn c : conns) close(c.socket);
		listeners.clear();
		conns.clear();
		waiting.clear();
		if (pinger != null) pinger.interrupt();
		pinger = null;
	}

	/** Sends "<trid> PING" to every connected player; returns how many got it. */
	public synchronized int ping()
	{
		int n = 0;
		for (Conn c : conns) {
			if (c.member != null && !c.closing) {
				send(c, next() + " PING");
				n++;
			}
		}
		return n;
	}

	/** Sends a line as it is to the latest connection of that member; false if it has none. */
	public synchronized boolean push(String memberUid, String line)
	{
		for (int i = conns.size() - 1; i >= 0; i--) {
			Conn c = conns.get(i);
			if (c.member != null && c.member.uid.equals(memberUid) && !c.closing) {
				send(c, line);
				return true;
			}
		}
		return false;
	}

	/** The lines received (the last 10000), acknowledgements included, in order. */
	public synchronized List<String> received() { return new ArrayList<String>(received); }

	/**
	 * Field encoder: space as &s;, empty as &x;, and '%' and '+' percent-encoded, because NetworkClient
	 * URL-decodes the whole line before splitting it. NetworkClient2 does not URL-decode, so it would
	 * show such a character as %25 or %2B: rare, accepted.
	 */
	public static String enc(String s)
	{
		if (s == null || s.isEmpty()) return "&x;";
		return s.replace("%", "%25").replace("+", "%2B").replace(" ", "&s;");
	}

	static String fields(Object... values)
	{
		StringBuilder sb = new StringBuilder();
		for (Object v : values) sb.append(' ').append(enc(String.valueOf(v)));
		return sb.toString();
	}

	void listen(int port, boolean full) throws IOException
	{
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		for (int attempt = 0; !ss.isBound(); attempt++) {
			try {
				ss.bind(new InetSocketAddress("127.0.0.1", port));
			} catch (BindException e) {
				// a listener closed by stop() is released once its accept thread has woken up
				if (attempt >= 20) {
					close(ss);
					throw e;
				}
				try { Thread.sleep(100); } catch (InterruptedException ie) { close(ss); throw e; }
			}
		}
		listeners.add(ss);
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					Thread r = new Thread(() -> serve(s, full), "match-conn-" + port);
					r.setDaemon(true);
					r.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "match-accept-" + port);
		t.setDaemon(true);
		t.start();
	}

	void serve(Socket s, boolean full)
	{
		Conn c;
		try {
			s.setTcpNoDelay(true);
			c = new Conn(s, full);
		} catch (IOException e) {
			close(s);
			return;
		}
		synchronized (this) {
			if (!running) {
				close(s);
				return;
			}
			conns.add(c);
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				synchronized (this) {
					received.add(line);
					if (received.size() > 10000) received.remove(0);
					if (echo) System.out.println(s.getLocalPort() + " < " + line);
					if (!c.closing) handle(c, line);
				}
			}
		} catch (IOException e) {
			// reset, or closed by stop() or finish()
		} finally {
			synchronized (this) {
				leave(c);
				conns.remove(c);
			}
			close(s);
		}
	}

	void handle(Conn c, String line)
	{
		String[] p = line.split(" ");
		String t = p[0];
		if ("R".equalsIgnoreCase(t)) return; // acknowledgement: read and ignored
		String cmd = p.length > 1 ? p[1] : "";
		switch (cmd.toUpperCase()) {
		case "CONNECT":
			if (p.length < 6) {
				reply(c, "CONNECT", t, "400 CONNECT device_id ticket memberUid type version");
				break;
			}
			leave(c);
			Member m = members.computeIfAbsent(p[4], Member::new);
			c.member = m;
			c.type = p[5];
			reply(c, "CONNECT", t, "0 OK");
			waiting.values().removeIf(w -> w.member == m); // an earlier connection of the same player
			Conn w = waiting.remove(c.type);
			if (w == null) {
				waiting.put(c.type, c);
			} else {
				w.other = c;
				c.other = w;
				match(w, c);
				match(c, w);
			}
			break;
		case "READY":
			if (paired(c, "READY", t)) {
				c.ready = true;
				reply(c, "READY", t, "0 OK");
				if (c.other.ready && !c.started && !c.rematch) {
					c.started = c.other.started = true;
					send(c, next() + " START");
					send(c.other, next() + " START");
				}
			}
			break;
		case "SEND":
			if (paired(c, "SEND", t)) {
				String[] q = line.split(" ", 4);
				reply(c, "SEND", t, "0 OK");
				send(c.other, next() + " RECV" + fields(c.member.uid, q.length > 3 ? q[3] : ""));
			}
			break;
		case "END":
			if (paired(c, "END", t)) {
				boolean first = c.end == null;
				c.end = p.length > 2 && "Y".equalsIgnoreCase(p[2]) ? "Y" : "N";
				reply(c, "END", t, "0 OK");
				if (first && c.other.end != null) result(c, c.other);
			}
			break;
		case "REMATCH":
			if (paired(c, "REMATCH", t)) {
				// this player's next game starts now; READY counts once both asked
				c.rematch = true;
				c.ready = false;
				c.end = null;
				reply(c, "REMATCH", t, "0 OK");
				if (c.other.rematch) {
					reset(c);
					reset(c.other);
				}
			}
			break;
		case "DISCONNECT":
			reply(c, "DISCONNECT", t, "0 OK");
			send(c, next() + " EXIT");
			leave(c);
			finish(c);
			break;
		case "INFO":
			int online = 0, waiters = 0, playing = 0;
			for (Conn o : conns) {
				if (o.member == null || o.closing) continue;
				online++;
				if (waiting.get(o.type) == o) waiters++;
				if (o.other != null) playing++;
			}
			reply(c, "INFO", t, "0 online=" + online + " waiting=" + waiters + " matched=" + playing + " members=" + members.size());
			break;
		case "LIST":
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for (Conn o : conns) {
				if (o.member == null || o.closing) continue;
				sb.append(' ').append(enc(o.member.uid));
				n++;
			}
			reply(c, "LIST", t, "0 " + n + sb);
			break;
		case "HELP":
			reply(c, "HELP", t, "0 CONNECT READY SEND END REMATCH DISCONNECT INFO LIST HELP");
			break;
		default:
			send(c, next() + " EXCEPTION" + (c.full ? fields(cmd) : "") + " " + UNKNOWN_CODE);
		}
	}

	boolean paired(Conn c, String cmd, String t)
	{
		if (c.other != null) return true;
		reply(c, cmd, t, "409 not matched");
		return false;
	}

	/** MATCH to c with the other player's data (exType on 10302: the type both CONNECTed with). */
	void match(Conn c, Conn o)
	{
		Member m = o.member;
		send(c, next() + " MATCH" + (c.full
				? fields(m.uid, m.profileImage, rank(m), m.grade(), m.rating, m.win, m.lose, m.recent, o.type)
				: fields(m.uid, m.profileImage, m.grade(), m.rating, m.win, m.lose, m.recent, m.rune)));
	}

	void result(Conn a, Conn b)
	{
		for (Conn c : new Conn[] { a, b }) {
			Member m = c.member;
			if ("Y".equals(c.end)) {
				m.win++;
				m.recent++;
				m.rating += 10;
				m.rune++;
			} else {
				m.lose++;
				m.recent = 0;
				m.rating = Math.max(0, m.rating - 10);
			}
		}
		for (Conn c : new Conn[] { a, b }) {
			Member m = c.member;
			send(c, next() + " RESULT" + (c.full
					? fields(c.end, rank(m), m.grade(), m.rating, m.win, m.lose, m.recent, m.rune)
					: fields(c.end, m.grade(), m.rating, m.win, m.lose, m.recent, m.rune)));
		}
	}

	/** 1 + the number of known players rated higher (ties share a rank). */
	int rank(Member m)
	{
		int r = 1;
		for (Member o : members.values()) if (o.rating > m.rating) r++;
		return r;
	}

	/** Takes c out of the waiting list and its match; the opponent gets EXIT and is closed. */
	void leave(Conn c)
	{
		waiting.values().remove(c);
		Conn o = c.other;
		if (o != null) {
			o.other = null;
			send(o, next() + " EXIT");
			finish(o);
		}
		c.other = null;
		c.rematch = false;
		reset(c);
	}

	/** After EXIT: no more output, lines still read (and logged) for a second so EXIT's ack arrives, then closed. */
	static void finish(Conn c)
	{
		c.closing = true;
		try {
			c.socket.shutdownOutput();
		} catch (IOException e) {
		}
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			close(c.socket);
		}, "match-close");
		t.setDaemon(true);
		t.start();
	}

	/** Back to waiting for READY, keeping a READY sent after this player's REMATCH. */
	static void reset(Conn c)
	{
		if (!c.rematch) c.ready = false;
		c.started = c.rematch = false;
		c.end = null;
	}

	void reply(Conn c, String cmd, String t, String codeAndText)
	{
		send(c, "R " + cmd + " " + t + " " + codeAndText);
	}

	void send(Conn c, String line)
	{
		if (echo) System.out.println(c.socket.getLocalPort() + " > " + line);
		c.out.print(line + "\r\n");
		c.out.flush();
	}

	String next() { return String.valueOf(++trid); }

	static void close(java.io.Closeable s)
	{
		try {
			s.close();
		} catch (IOException e) {
		}
	}
}
