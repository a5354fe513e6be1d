/*
 * Keeps one TCP text connection to a match server, sending space-separated command lines that
 * start with a rising transaction number and turning server lines into calls to native game
 * callbacks. Each public command method builds its line and hands it to _sendToServer. That method
 * calls _readySocket, which opens the socket and starts a receiver thread only when no live
 * connection exists. The receiver passes each line to _receiveFromServer, which decodes the
 * fields, dispatches on the command word and answers with an R acknowledgement through the same
 * send path. The socketClosed flag is shared by the caller and the receiver thread; once it is
 * true the receive loop ends, the socket is closed, and the next send reconnects.
 */
package com.ValteVik.network;

import android.app.Activity;
import android.util.Log;

import app.util.PrefUtil;

import com.ValteVik.RMSingle.RuneMasterPuzzle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;

public class NetworkClient {

	private static NetworkClient instance;
	/**
	 * Static counter shared by every command method; it is pre-incremented, so the first command
	 * line carries 1.
	 */
	private static int trid = 0;
	/**
	 * While false, server events go to the native callbacks; when true, they go to TestUnit, and
	 * MATCH and RESULT are only acknowledged.
	 */
	private boolean testMode = false;
	private final String host = "match.example";
	private final int port = 10302;
	private String memberUid = null;
	private String nickname = null;
	private Socket socket = null;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private Thread receiver = null;
	/**
	 * Starts true, is cleared just before a connection opens, and keeps the receiver loop running
	 * only while it is false; end of stream, a handler returning false, a read error or
	 * _closeSocket sets it again.
	 */
	private boolean socketClosed = true;
	private Activity activity;
	
	/**
	 * A constructor claims the shared instance only if none exists yet, so a later new object is
	 * not the one the static command methods use.
	 */
	public NetworkClient() {
		if (instance == null) {
			instance = this;
		}
	}
	
	/**
	 * The activity is stored only when this call creates the shared instance; the preference
	 * lookups in getMemberUid and getNickname read through it.
	 */
	public NetworkClient(Activity activity) {
		if (instance == null) {
			this.activity = activity;
			instance = this;
		}
	}

	/**
	 * If this creates the instance, no activity is set, so preference lookups run with a null
	 * activity.
	 */
	public static NetworkClient getInstance() {
		if (instance == null) {
			instance = new NetworkClient();
		}
		return instance;
	}
	
	/**
	 * Writes to the shared instance, not necessarily to the object it is called on.
	 */
	public void setMemberUid(String _memberUid) {
		getInstance().memberUid = _memberUid;
	}

	public void setNickname(String _nickname) {
		getInstance().nickname = _nickname;
	}
	
	/**
	 * Cached after the first non-null lookup; a missing preference leaves the field null, so the
	 * lookup repeats on the next call.
	 */
	private String getMemberUid() {
		if (memberUid == null) {
			memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		}
		return memberUid;
	}

	private String getNickname() {
		if (nickname == null) {
			nickname = PrefUtil.getStrValue(activity, "nickname", null);
		}
		return nickname;
	}

	/**
	 * Reconnects only when there is no socket or it is closed or unconnected; a live connection is
	 * reused without changes. Returns false if connecting or opening the streams throws.
	 */
	public boolean _readySocket() {
		try {
			if (socket == null || socket.isClosed() || socket.isConnected() == false) {
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception ex) {
				}
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception ex) {
				}
				
				socketClosed = false;
				socket = new Socket(host, port);
				socket.setTcpNoDelay(true);
				// The 500 ms read timeout makes readLine return control regularly, so
				// _closeSocket's join waits at most about one timeout after the flag is set.
				socket.setSoTimeout(500);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
				receiver = new Thread() {
					public void run() {
						while(socketClosed == false) {
							try {
								while(true) {
									String data = in.readLine();
									if (data == null) {
										socketClosed = true;
										Log.d("RuneMaster", "Receiver Closed");
										break;
									}
									boolean isOK = _receiveFromServer(data);
									// The inner loop keeps reading after this; the flag takes
									// effect only when a read times out or fails and control
									// returns to the outer check.
									if (isOK == false) {
										socketClosed = true;
									}
								}
							} catch (SocketTimeoutException stex) {
								// read timeout only wakes the loop so it can re-check socketClosed
							} catch (Exception ex) {
								// Any error other than a timeout ends the loop and closes the
								// reader, and the socket is then closed below.
								ex.printStackTrace();
								socketClosed = true;
								try {
									if (in != null)
										in.close();
								} catch (Exception ex2) {
								}
							}
						}
						// A receiver that has ended closes its socket, so the next send reconnects.
						try {
							socket.close();
						} catch (Exception ex) {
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
	
	/**
	 * The flag must be set before the join, or the receiver would keep looping and join would
	 * never return. The fields are then cleared, so the next _readySocket opens a new connection.
	 */
	public void _closeSocket() {
		socketClosed = true;
		
		try {
			if (receiver != null) {
				receiver.join();
			}
		} catch (Exception ex) {
		}
		receiver = null;
			
		try {
			if (out != null) {
				out.close();
			}
			out = null; 
		} catch (Exception ex) {
		}
		
		try {
			if (in != null) {
				in.close();
				in = null;
			}
		} catch (Exception ex) {
		}
		
		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Lines end in CRLF. print does not trigger the PrintWriter's autoflush, which acts only on
	 * println, so flush is called. PrintWriter reports write errors through checkError rather than
	 * exceptions, so true means the line reached the writer.
	 */
	private boolean _sendToServer(String data) {
		try {
			if (_readySocket())	{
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
	 * The whole line is URL-decoded first (for example %20 or + becomes a space), then split on
	 * spaces, and each field gets &s; turned back into spaces by decode. Lines whose first field
	 * is R are acknowledgements and are only printed. Returns false after EXIT or EXCEPTION, which
	 * stops the receiver.
	 */
	private boolean _receiveFromServer(String line) {
		String _line = URLDecoder.decode(line);
		String[] parts = _line.split(" ");
		String rtrid = parts[0];
		boolean end = false;
		try {
			if ("R".equalsIgnoreCase(rtrid)) {
				System.out.println(_line);
			} else {
				String command = parts[1];
				boolean unknown = false;
				// MATCH needs fields 0 through 10; a shorter line throws
				// ArrayIndexOutOfBoundsException, which the outer catch swallows, so no
				// acknowledgement is sent.
				if ("MATCH".equalsIgnoreCase(command)) {
					String id = decode(parts[2]);
					String profileImage = decode(parts[3]);
					String rank = decode(parts[4]);
					String grade = decode(parts[5]);
					String rating = decode(parts[6]);
					String win = decode(parts[7]);
					String lose = decode(parts[8]);
					String recent = decode(parts[9]);
					String exType = decode(parts[10]);
					if (!testMode) {
						nativeMatchGame(id, profileImage, rank, grade, rating, win, lose, recent, exType);
					}
				} else if ("START".equalsIgnoreCase(command)) {
					if (testMode) {
						TestUnit.startGame();
					} else {
						nativeStartGame();
					}
				} else if ("RECV".equalsIgnoreCase(command)) {
					String data = decode(parts[3]);
					if (testMode) {
						TestUnit.receiveData(data);
					} else {
						nativeReceiveDataStr(data);
					}
				} else if ("RESULT".equalsIgnoreCase(command)) {
					String result = decode(parts[2]);
					String rank = decode(parts[3]);
					String grade = decode(parts[4]);
					String rating = decode(parts[5]);
					String win = decode(parts[6]);
					String lose = decode(parts[7]);
					String recent = decode(parts[8]);
					String rune = decode(parts[9]);
					if (!testMode) {
						// The profile store is updated before the native callback, and it takes
						// its arguments in a different order, with rank last.
						RuneMasterPuzzle.updateProfileData(grade, rating, win, lose, recent, rune, rank);
						nativeResultGame(result, rank, grade, rating, win, lose, recent, rune);
					}
				} else if ("EXIT".equalsIgnoreCase(command)) {
					if (testMode) {
						TestUnit.exitServer();
					} else {
						nativeExitServer();
					}
					// Marks the stream as finished, so the method returns false and the receiver
					// sets socketClosed.
					end = true;
				} else if ("EXCEPTION".equalsIgnoreCase(command)) {
					String errorCode = decode(parts[3]);
					if (testMode) {
						TestUnit.receiveException(errorCode);
					} else {
						nativeReceiveException(errorCode);
					}
					end = true;
				} else if (!"PING".equalsIgnoreCase(command)) {
					unknown = true;
					System.out.println("Unknown Command : [" + command + "], line = [" + _line + "]");
				}

				if (unknown) {
					// Example: a line "7 FOO" gets the reply "R FOO 7 99 UNKNOWN", and a handled
					// "7 START" gets "R START 7 0 OK".
					String data = "R " + command + " " + rtrid + " 99 UNKNOWN";
					getInstance()._sendToServer(data);
				} else {
					String data = "R " + command + " " + rtrid + " 0 OK";
					getInstance()._sendToServer(data);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return !end;
	}
	
	/**
	 * The existing connection is closed first, so CONNECT always goes out on a new socket with a
	 * new receiver. A null member uid is written as the text null.
	 */
	public static boolean connectServer(String type) {
		String data = "" + ++trid + " " + "CONNECT device_id ticket " + getInstance().getMemberUid() + " " + type + " 1.0";
		getInstance()._closeSocket();
		return getInstance()._sendToServer(data);
	}
	
	/**
	 * items and cost are inserted without encode, so any space in them splits into extra fields on
	 * the line.
	 */
	public static boolean readyGame(String items, String cost) {
		String data = "" + ++trid + " READY " + items + " " + cost + " 1.0";
		return getInstance()._sendToServer(data);
	}
	
	public static boolean sendDataStr(String msg) {
		String data = "" + ++trid + " SEND 1.0 " + msg;
		return getInstance()._sendToServer(data);
	}
	
	public static boolean sendData(byte[] byteData) {
		// The bytes become a String through the platform default charset and are sent without
		// encode.
		String msg = new String(byteData);
		String data = "" + ++trid + " SEND 1.0 " + msg;
		return getInstance()._sendToServer(data);
	}
	
	public static boolean endGame(String win) {
		String data = "" + ++trid + " END " + win + " 1.0";
		return getInstance()._sendToServer(data);
	}
	
	public static boolean rematchGame() {
		// This line ends with a trailing space after the version field.
		String data = "" + ++trid + " REMATCH 1.0 ";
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
	 * Sent as given, with no transaction number, and the counter is not advanced.
	 */
	public static boolean sendRawData(String data) {
		return getInstance()._sendToServer(data);
	}
	
	/**
	 * Null or empty input gives an empty string; otherwise every space becomes &s;, so "a b"
	 * becomes "a&s;b".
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
	 * Implemented in native code; the callbacks reached from _receiveFromServer run on the
	 * receiver thread, not the caller's thread.
	 */
	protected static native boolean nativeReceiveData(byte[] arrData);
	protected static native boolean nativeReceiveDataStr(String str);
	
	protected static native boolean nativeStartGame();
	protected static native boolean nativeExitServer();
	protected static native boolean nativeReceiveException(String errorCode);
	protected static native boolean nativeMatchGame(String id,
			String profileImage, String rank, String grade, String rating, String winCount,
			String loseCount, String recentWinCount, String exType);
	protected static native boolean nativeResultGame(
			String result, String rank, String grade, String rating, String win, String lose, String recent, String rune);

}
