/*
 * Tests NetworkClient against MatchServer on a local socket, while a second socket plays the
 * opponent by writing numbered command lines. acked waits until the server has received the
 * client's "R" acknowledgement lines matching a pattern. Before each test, the private static
 * instance is reset through reflection and memberUid is set to "nc-a". After each test, the
 * client's socket is closed and the server is stopped.
 */
package com.ValteVik.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.util.PrefUtil;

import com.ValteVik.RMSingle.RuneMasterPuzzle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MatchServer;
import stubs.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

	MatchServer server = new MatchServer();
	RuneMasterPuzzle a;

	@Before
	public void start() throws Exception {
		// Clears the singleton so that no connection or receiver from an earlier test is reused.
		field("instance").set(null, null);
		server.start();
		a = Robolectric.buildActivity(RuneMasterPuzzle.class).setup().get();
		PrefUtil.setStrValue(a, "memberUid", "nc-a");
	}

	@After
	public void stop() {
		NetworkClient.getInstance()._closeSocket();
		server.stop();
	}

	static Field field(String name) throws Exception {
		Field f = NetworkClient.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	void acked(String ack, int n) throws Exception {
		// matches() checks the whole line, and the count must equal n exactly. So acked(x, 2)
		// expects a second matching acknowledgement, as after a rematch.
		TestEnv.waitFor(() -> server.received().stream().filter(l -> l.matches("R " + ack)).count() == n);
	}

	void acked(String ack) throws Exception {
		acked(ack, 1);
	}

	@Test
	public void playsAndRematchesAcknowledgingEachCommand() throws Exception {
		NetworkClient.connectServer("L");
		try (Socket s = new Socket("127.0.0.1", MatchServer.PORT)) {
			PrintWriter p = new PrintWriter(s.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			p.println("1 CONNECT d t nc-b L 1.0");
			acked("MATCH \\d+ 0 OK");
			NetworkClient.readyGame("i", "0");
			p.println("2 READY 1.0");
			acked("START \\d+ 0 OK");
			p.println("3 SEND 1.0 my move");
			acked("RECV \\d+ 0 OK");
			NetworkClient.sendDataStr("your move");
			String l;
			while (!(l = in.readLine()).contains(" RECV ")) ;
			// The space in the sent text arrives encoded as "&s;", after the sender's memberUid.
			assertTrue(l.endsWith(" RECV nc-a your&s;move"));
			// Once the client ends its game and the opponent's END arrives, the RESULT is
			// acknowledged. The stored win count and rating then reflect it.
			NetworkClient.endGame("Y");
			p.println("4 END N 1.0");
			acked("RESULT \\d+ 0 OK");
			assertEquals("1", PrefUtil.getStrValue(a, "win", null));
			assertEquals("1010", PrefUtil.getStrValue(a, "rating", null));
			NetworkClient.rematchGame();
			NetworkClient.readyGame("i", "0");
			p.println("5 REMATCH 1.0");
			p.println("6 READY 1.0");
			// The second START after the rematch brings the count of START acknowledgements to 2.
			acked("START \\d+ 0 OK", 2);
			assertEquals(2, server.ping());
			acked("PING \\d+ 0 OK");
			NetworkClient.disconnectServer();
			acked("EXIT \\d+ 0 OK");
		}
	}

	@Test
	public void unknownIsRefusedAndExceptionEndsTheSession() throws Exception {
		NetworkClient.connectServer("F");
		// Retries the push until it succeeds. The client must answer the unknown command with an
		// UNKNOWN acknowledgement.
		TestEnv.waitFor(() -> server.push("nc-a", "77 BOGUS"));
		acked("BOGUS 77 99 UNKNOWN");
		// An invalid raw line sent by the client leads to an EXCEPTION acknowledgement, after
		// which the receiver thread ends.
		NetworkClient.sendRawData("9 FOO 1.0");
		acked("EXCEPTION \\d+ 0 OK");
		Thread receiver = (Thread) field("receiver").get(NetworkClient.getInstance());
		TestEnv.waitFor(() -> !receiver.isAlive());
	}

	@Test
	public void readErrorEndsTheReceiverAndNothingIsSentWithoutAServer() throws Exception {
		NetworkClient.connectServer("L");
		Thread receiver = (Thread) field("receiver").get(NetworkClient.getInstance());
		((Socket) field("socket").get(NetworkClient.getInstance())).close();
		TestEnv.waitFor(() -> !receiver.isAlive());
		server.stop();
		// With the server stopped, connectServer keeps returning false.
		TestEnv.waitFor(() -> !NetworkClient.connectServer("L"));
	}
}
