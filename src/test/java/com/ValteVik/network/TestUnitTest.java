/*
 * Runs the console TestUnit.main against MatchServer, with System.in fed from a pipe and
 * System.out captured, while another socket plays the opponent. A second test checks that
 * NetworkClient2 reconnects when the server comes back.
 */
package com.ValteVik.network;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;

import stubs.MatchServer;

public class TestUnitTest {

	/**
	 * Polls without touching any looper, and fails after 10 s.
	 */
	static void waitFor(BooleanSupplier c) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void consolePlaysOneGame() throws Exception {
		MatchServer server = new MatchServer();
		server.start();
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PipedOutputStream typed = new PipedOutputStream();
		System.setIn(new PipedInputStream(typed));
		System.setOut(new PrintStream(printed, true));
		Thread main = new Thread(() -> {
			try {
				// Exceptions are swallowed here. A run that does not finish is caught by the
				// isAlive check at the end.
				TestUnit.main(new String[0]);
			} catch (Exception e) {
			}
		});
		try (Socket s = new Socket("127.0.0.1", MatchServer.PORT2)) {
			main.start();
			PrintWriter p = new PrintWriter(s.getOutputStream(), true);
			PrintWriter t = new PrintWriter(typed, true);
			// Each step gives the text to type, the opponent's line, and the output to wait for.
			// The opponent's "&s;" is printed as a space.
			String[][] steps = {
				{ "tu-a\ncl", "1 CONNECT d t tu-b L 1.0", "MATCH: id=[tu-b], profileImage=[], grade=[1], rating=[1000], win=[0]" },
				{ "r", "2 READY 1.0", "START!" },
				{ "s", "3 SEND 1.0 hi&s;there", "RECV hi there" },
				{ "ey", "4 END N 1.0", "RESULT: grade=[1], rating=[1010], win=[1], lose=[0], recent=[1], rune=[1]" },
				{ "d", "5 INFO 1.0", "EXIT" } };
			for (String[] step : steps) {
				t.println(step[0]);
				p.println(step[1]);
				waitFor(() -> printed.toString().contains(step[2]));
			}
			// The client's own SEND reaches the server with spaces encoded as "&s;".
			waitFor(() -> server.received().contains("3 SEND 1.0 asdf&s;asdf&s;asdf&s;asdf&s;asdf&s;1234&s;1234&s;1234&s;1234&s;1234"));
			// Closing the pipe ends console input so that main can return.
			typed.close();
			main.join(10000);
		} finally {
			// Restores the standard streams even when a step times out.
			System.setIn(in);
			System.setOut(out);
			server.stop();
		}
		assertTrue(!main.isAlive());
	}

	@Test
	public void closedConnectionIsOpenedAgainAndNothingIsSentWithoutAServer() throws Exception {
		MatchServer server = new MatchServer();
		server.start();
		assertTrue(NetworkClient2.connectServer("L"));
		waitFor(() -> !server.received().isEmpty());
		server.stop();
		// Stopping the server makes connects fail. After a restart, a connect succeeds again and
		// sends a new line.
		waitFor(() -> !NetworkClient2.connectServer("L"));
		server.start();
		try {
			int sent = server.received().size();
			assertTrue(NetworkClient2.connectServer("L"));
			waitFor(() -> server.received().size() > sent);
		} finally {
			server.stop();
		}
	}
}
