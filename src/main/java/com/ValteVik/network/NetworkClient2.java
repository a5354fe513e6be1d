/*
 * Is a second match-server client with its own shared instance and counter, sending numbered
 * command lines and handling server lines on a receiver thread. Its testMode starts true, so
 * server events go to TestUnit unless the flag changes. There is no close flag and no read
 * timeout: the receiver runs until end of stream or an error, and then closes the socket. A
 * reconnect forcibly stops any earlier receiver. Every sent and received line is also printed to
 * standard output.
 */
package com.ValteVik.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;

public class NetworkClient2 {

	private static NetworkClient2 instance;
	/**
	 * Static counter pre-incremented by each command method, so the first line carries 1.
	 */
	private static int trid = 0;
	/**
	 * While true, every handled command is routed to TestUnit instead of the native callbacks.
	 */
	private boolean testMode = true;
	/**
	 * Read once when the object is built; a -Dmatch.host system property replaces the default
	 * address.
	 */
	private final String host = System.getProperty("match.host", "203.0.113.10");
	private final int port = 10301;
	private String memberUid = null;
	private String nickname = null;
	private Socket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private Thread receiver = null;

	/**
	 * Claims the shared instance only if none exists, so a second new object is not the one the
	 * static methods use.
	 */
	public NetworkClient2() {
		if (instance == null) {
			instance = this;
		}
	}

	public static NetworkClient2 getInstance() {
		if (instance == null) {
			instance = new NetworkClient2();
		}
		return instance;
	}
	
	public void setMemberUid(String _memberUid) {
		getInstance().memberUid = _memberUid;
	}

	public void setNickname(String _nickname) {
		getInstance().nickname = _nickname;
	}
	
	/**
	 * Returns only what setMemberUid stored; when nothing was set, connectServer writes the text
	 * null into the CONNECT line.
	 */
	private String getMemberUid() {
		return memberUid;
	}

	private String getNickname() {
		return nickname;
	}

	/**
	 * A live connection is reused. Otherwise the old receiver is stopped before its streams and
	 * socket are closed and replaced. Returns false if connecting throws.
	 */
	public boolean _readySocket() {
		try {
			if (socket == null || socket.isClosed() || socket.isConnected() == false) {
				try {
					if (receiver != null)
						receiver.stop();
				} catch (Exception ex) {
				}
				try {
					if (out != null)
						out.close();
				} catch (Exception ex) {
				}
				try {
					if (in != null)
						in.close();
				} catch (Exception ex) {
				}
				try {
					if (socket != null)
						socket.close();
				} catch (Exception ex) {
				}
				
				socket = new Socket(host, port);
				// No read timeout is set, so readLine blocks until data arrives, the stream ends
				// or an error occurs.
				socket.setTcpNoDelay(true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				receiver = new Thread() {
					public void run() {
						try {
							// The loop exits only by returning at end of stream or through an
							// exception; both paths close the socket, so the next _readySocket
							// sees it closed and reconnects.
							while(true) {
								String data = in.readLine();
								if (data == null) {
									// Closed so that the next send opens a new connection.
									socket.close();
									return;
								}
								_receiveFromServer(data);
							}
						} catch (Exception ex) {
							try {
								if (in != null)
									in.close();
								socket.close();
							} catch (Exception ex2) {
							}
						}
					}
				};
				receiver.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean _sendToServer(String data) {
		System.out.println("sendToServer[" + data + "]");
		try {
			if (_readySocket()) {
				out.print(data + "\r\n");
				out.flush();
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * The URL-decoded form is only printed; the split uses the raw line, so percent escapes stay
	 * in the fields and only &s; is restored by decode. For example, "3 RECV x a&s;b" yields "a
	 * b". The return value is true on every path and is ignored by the receiver.
	 */
	private boolean _receiveFromServer(String line) {
		System.out.println("line=[" + line + "]");
		String[] parts = line.split(" ");
		String rtrid = parts[0];
		try {
			System.out.println("line=[" + URLDecoder.decode(line) + "]");
			if ("R".equalsIgnoreCase(rtrid)) {
				System.out.println(line);
			} else {
				String command = parts[1];
				boolean unknown = false;
				// MATCH needs fields 0 through 9; a shorter line throws, the exception is caught
				// below, and no reply is sent.
				if ("MATCH".equalsIgnoreCase(command)) {
					String id = decode(parts[2]);
					String profileImage = decode(parts[3]);
					String grade = decode(parts[4]);
					String rating = decode(parts[5]);
					String win = decode(parts[6]);
					String lose = decode(parts[7]);
					String recent = decode(parts[8]);
					String rune = decode(parts[9]);
					if (testMode) {
						TestUnit.matchGame(id, profileImage, grade, rating, win, lose, recent, rune);
					} else {
						nativeMatchGame(id, profileImage, grade, rating, win, lose, recent, rune);
					}
				} else if ("START".equalsIgnoreCase(command)) {
					if (testMode) {
						TestUnit.startGame();
					} else {
						_native_startGame();
					}
				} else if ("RECV".equalsIgnoreCase(command)) {
					String data = decode(parts[3]);
					System.out.println("recvData=[" + data + "]");
					if (testMode) {
						TestUnit.receiveData(data);
					} else {
						// The text is turned back into bytes with the platform default charset.
						_native_receiveData(data.getBytes());
					}
				} else if ("RESULT".equalsIgnoreCase(command)) {
					String result = decode(parts[2]);
					String grade = decode(parts[3]);
					String rating = decode(parts[4]);
					String win = decode(parts[5]);
					String lose = decode(parts[6]);
					String recent = decode(parts[7]);
					String rune = decode(parts[8]);
					if (testMode) {
						TestUnit.resultGame(result, grade, rating, win, lose, recent, rune);
					} else {
						nativeResultGame(result, grade, rating, win, lose, recent, rune);
					}
				} else if ("EXIT".equalsIgnoreCase(command)) {
					if (testMode) {
						TestUnit.exitServer();
					} else {
						_native_exitServer();
					}
				} else if ("EXCEPTION".equalsIgnoreCase(command)) {
					// Here the error code is read from field 2.
					String errorCode = decode(parts[2]);
					if (testMode) {
						TestUnit.receiveException(errorCode);
					} else {
						nativeReceiveException(errorCode);
					}
				} else {
					unknown = true;
					System.out.println("Unknown Command : [" + command + "], line = [" + line + "]");
				}

				if (unknown) {
					String data = "R " + command + " " + rtrid + " 99 UNKNOWN";
					getInstance()._sendToServer(data);
				} else {
					// Example: "4 START" is answered with "R START 4 0 OK".
					String data = "R " + command + " " + rtrid + " 0 OK";
					getInstance()._sendToServer(data);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}
	
	/**
	 * The current connection is not closed first, so CONNECT goes out on an open socket if one
	 * exists.
	 */
	public static boolean connectServer(String type) {
		String data = "" + ++trid + " " + "CONNECT device_id ticket " + getInstance().getMemberUid() + " " + type + " 1.0";
		return getInstance()._sendToServer(data);
	}
	
	public static boolean readyGame() {
		String data = "" + ++trid + " READY 1.0";
		return getInstance()._sendToServer(data);
	}
	
	public static boolean sendDataStr(String msg) {
		String data = "" + ++trid + " SEND 1.0 " + msg;
		return getInstance()._sendToServer(data);
	}
	
	public static boolean sendData(byte[] byteData) {
		// The text is encoded so that spaces in the payload stay one field, for example "a b" is
		// sent as "a&s;b".
		String msg = encode(new String(byteData));
		String data = "" + ++trid + " SEND 1.0 " + msg;
		return getInstance()._sendToServer(data);
	}
	
	public static boolean endGame(String win) {
		String data = "" + ++trid + " END " + win + " 1.0";
		return getInstance()._sendToServer(data);
	}
	
	public static boolean disconnectServer() {
		String data = "" + ++trid + " DISCONNECT 1.0";
		return getInstance()._sendToServer(data);
	}
	
	public static boolean info() {
		String data = "" + ++trid + " INFO 1.0";
		return getInstance()._sendToServer(data);
	}

	public static boolean list() {
		String data = "" + ++trid + " LIST 1.0";
		return getInstance()._sendToServer(data);
	}

	public static boolean help() {
		String data = "" + ++trid + " HELP 1.0";
		return getInstance()._sendToServer(data);
	}
	
	/**
	 * Sent as given, without a transaction number, and the counter does not change.
	 */
	public static boolean sendRawData(String data) {
		return getInstance()._sendToServer(data);
	}
	
	/**
	 * Null or empty input gives an empty string; otherwise each space becomes &s;.
	 */
	public static String encode(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		return str.replaceAll(" ", "&s;");
	}
	
	/**
	 * Reverses encode; null and the exact token &x; both give an empty string.
	 */
	public static String decode(String str) {
		if (str == null || "&x;".equals(str)) {
			return "";
		}
		return str.replaceAll("&s;", " ");
	}

	/**
	 * Implemented in native code; those reached from _receiveFromServer run on the receiver
	 * thread.
	 */
	protected static native boolean _native_receiveData(byte[] arrData);
	protected static native boolean _native_receiveDataStr(String str);
	
	protected static native boolean _native_startGame();
	protected static native boolean _native_exitServer();
	protected static native boolean nativeReceiveException(String errorCode);
	protected static native boolean nativeMatchGame(String id,
			String profileImage, String grade, String rating, String winCount,
			String loseCount, String recentWinCount, String exType);
	protected static native boolean nativeResultGame(String result, String grade,
			String rating, String winCount, String loseCount,
			String recentWinCount, String runeCount);

}
