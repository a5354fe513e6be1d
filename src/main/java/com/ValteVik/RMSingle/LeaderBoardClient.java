/*
 * Drives a leaderboard account and request client for an Android activity. It builds HTTP and JSON
 * commands for login, registration, score upload, profile fetch, purchase sync, external
 * game-center account checks and image download, and every command's completion comes back to
 * onCommandCompleted, which dispatches on the command's tag. Most requests take a serial key from
 * getRequestKey and stay in mapRequest under that key until completion or cancelRequest(int); the
 * key is also returned so callers can match listener callbacks. Login and registration instead use
 * the jsonCommand field plus a progress dialog. Session state lives in preferences: memberUid
 * marks a logged-in user, and profile fields and a LastProfileTime stamp are cached beside it.
 */
package com.ValteVik.RMSingle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.pattern.Command;
import app.pattern.HttpCommand;
import app.pattern.JSONCommand;
import app.pattern.SimpleCommand;
import app.util.AlertUtil;
import app.util.DLTime;
import app.util.DigestUtil;
import app.util.FileUtil;
import app.util.PrefUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardClient implements Command.OnCommandCompletedListener 
{
	/**
	 * Command tags; onCommandCompleted switches on the tag stored on each command to choose its
	 * handler.
	 */
	static final int CID_LOGIN = 1;
	static final int CID_REGISTER_MEMBER = 2;
	static final int CID_SET_SCORE = 3;
	static final int CID_CHECK_GAME_CENTER_ACCOUNT = 4;
	static final int CID_GET_MY_PROFILE = 5;
	static final int CID_SYNC_PURCHASE_INFO = 6;
	static final int CID_DOWNLOAD_IMAGE = 7;

	
    /**
     * Spinner shown while a login or registration is pending; it is set back to null when one of
     * those completes.
     */
    ProgressDialog progDlg;
    Activity activity = null;
    /**
     * Holds the command assigned last. Login and register rely on it for cancellation, but the
     * profile, purchase-sync and account-check requests also overwrite it, so cancelRequest() acts
     * on whichever of these was assigned most recently.
     */
    JSONCommand jsonCommand = null;
    
    // register and login variables
    String regTempUserId = null;
    /**
     * Last values typed into the register dialog, used to refill it when it reopens after a
     * validation or server error; the login dialog's register button resets them to null.
     */
    String regTempPassword = null;
    String regTempConfirm  = null;
    String regTempNickname = null;
    
    /**
     * Set when showBoardList needed a login first. A successful login then reopens the board list
     * with isMultiBoard and clears the flag; cancelling the login dialog clears it as well.
     */
    boolean showLeaderboardAfterLogin = false;
    boolean isMultiBoard = false;
    
    OnLeaderBoardClientEventListener listener = null;
    /**
     * Counter behind getRequestKey. Because it is pre-incremented, the first key is 1, so 0 is
     * free to mean that no request was sent.
     */
    int reqSerial = 0;
    /**
     * Pending requests by key, so cancelRequest(int) can find them; entries leave on completion or
     * cancellation.
     */
    HashMap<Integer, SimpleCommand> mapRequest = new HashMap<Integer, SimpleCommand>();
    
    /**
     * Prevents a second login dialog from opening over one that is already shown.
     */
    boolean isShowLoginDialog = false;
    
    String gameCenterName = null;
    String gameCenterUserId = null;
    
    public LeaderBoardClient(Activity _activity, OnLeaderBoardClientEventListener _listener, String _gameCenterName, String _gameCenterUserId) {
    	this.activity = _activity;
    	this.listener = _listener;
    	this.gameCenterName = _gameCenterName;
    	this.gameCenterUserId = _gameCenterUserId;
    }
    
    /**
     * Login state is only the presence of memberUid in preferences, written by the login and
     * account-check handlers.
     */
    public boolean needLogin() 
    {
    	String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
    	return (memberUid == null);
    }
    
    public int requestGameCenterAccount() 
    {
    	String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
    	
    	// The key is stored both as the command's data and in the map, so the completion handler
    	// can remove the entry. The password sent is the SHA-1 of getGameCenterPassword, the same
    	// text registration puts into its hidden fields.
    	Integer key = getRequestKey();
        jsonCommand = new JSONCommand(activity, "http://a-server.leaderboard.example/api/CheckRegistration", memberUid);
        jsonCommand.data = key;
        jsonCommand.tag = CID_CHECK_GAME_CENTER_ACCOUNT;
        
        jsonCommand.addPostBodyVariable("exType", gameCenterName);
        jsonCommand.addPostBodyVariable("exId", gameCenterUserId);
        jsonCommand.addPostBodyVariable("password", DigestUtil.sha1(getGameCenterPassword()));
        
        jsonCommand.setOnCommandResult(this);
        
        mapRequest.put(key, jsonCommand);
        jsonCommand.execute();
        
        return key.intValue();
    }
    
    /**
     * Synchronized, so concurrent callers never receive the same key; successive calls yield 1, 2,
     * 3 and so on.
     */
    synchronized Integer getRequestKey() 
    {
    	Integer key = new Integer(++reqSerial);
    	return key;
    }
    
    public static String getProfileData(Activity activity, String name) 
    {
    	return PrefUtil.getStrValue(activity, name, null);
    }
    
    public static String getDownloadCachePath(Activity activity) 
    {
    	// Resolves to the platform data directory plus /data/ and the package name, and asks
    	// FileUtil to create that directory before returning it.
    	String ret = Environment.getDataDirectory().getAbsolutePath() + "/data/" + activity.getPackageName();
    	FileUtil.makeDirectory(ret);
		return ret;
    }
    
    public int requestDownloadImage(String url) 
    {
		Integer key = getRequestKey();
		HttpCommand httpCommand = new HttpCommand();
		httpCommand.setUrl(url);
		// The target file comes from the URL alone, so downloading the same URL twice writes to
		// the same file.
		String filename = getFilenameFromUrl(this.activity, url);
		
		httpCommand.setFilename(filename);
		
		httpCommand.tag = CID_DOWNLOAD_IMAGE;
		httpCommand.setOnCommandResult(this);
		
		httpCommand.data = key;
		mapRequest.put(key, httpCommand);
		
		httpCommand.execute();
		
		// The key is auto-unboxed; onImageDownloadResult later reports it together with the
		// success flag and the file name.
		return key;
    }
    
    public static String getFilenameFromUrl(Activity activity, String url) 
    {
    	url = url.replace("http://", "");
    	url = url.replace("&", "_");
    	url = url.replace("/", "_");
    	url = url.replace("%", "_");
    	String filename = getDownloadCachePath(activity) + "/images/" + url;
    	return filename;
    }
    
    public int requestMyProfile() 
    {
    	// Throttles fetches. If a LastProfileTime is stored and DLTime reports a difference under
    	// 60000, the server is skipped: for a difference of 30000, the listener gets
    	// onMyProfileReceived(true) synchronously and this method returns 0. At 60000 or more, a
    	// request is sent.
    	String lastProfileTime = PrefUtil.getStrValue(activity, "LastProfileTime", null);
    	boolean needGetProfile = true;
    	
    	if (lastProfileTime != null && lastProfileTime.length() > 0) {
    		DLTime last = new DLTime(lastProfileTime);
    		DLTime now = new DLTime();
    		long diff = now.getDiffTime(last);
    		
    		if (diff < 60000) {
    			needGetProfile = false;
    		}
    	}

    	if (needGetProfile == false) {
    		if (listener != null) {
    			listener.onMyProfileReceived(true);
    		}
    		
    		return 0;
    	}
    	
    	String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
    	
    	Integer key = getRequestKey();
        // The member id goes to the command constructor rather than the post body; this method
        // does not check it for null.
        jsonCommand = new JSONCommand(activity, "http://a-server.leaderboard.example/api/GetProfile", memberUid);
        jsonCommand.data = key;
        jsonCommand.tag = CID_GET_MY_PROFILE;
        
        jsonCommand.setOnCommandResult(this);
        
        mapRequest.put(key, jsonCommand);
        jsonCommand.execute();
        
        return key.intValue();
    }
    
    public void showSetProfileActivity() 
    {
        Intent intent = null;

    	intent = new Intent(activity, SetProfileActivity.class);
		activity.startActivity(intent);
    }
    
    public int requestSyncPurchaseInfo(String orderId, String itemId) 
    {
    	String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
    	
    	Integer key = getRequestKey();
        // The reply is handled in handleSyncPurchaseInfo, which refreshes only the cached rune
        // value.
        jsonCommand = new JSONCommand(activity, "http://a-server.leaderboard.example/api/SyncPurchaseInfo", memberUid);
        jsonCommand.data = key;
        jsonCommand.tag = CID_SYNC_PURCHASE_INFO;
        jsonCommand.addPostBodyVariable("orderId", orderId);
        jsonCommand.addPostBodyVariable("itemId", itemId);
        
        jsonCommand.setOnCommandResult(this);
        
        mapRequest.put(key, jsonCommand);
        jsonCommand.execute();
        
        return key.intValue();
    }
    
    public String getMemberUid() {
    	String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
    	return memberUid;
    }
    
    public String getUserId() {
    	String userId = PrefUtil.getStrValue(activity, "userId", null);
    	return userId;
    }
    
    public boolean showBoardList(boolean isMulti) 
    {
    	boolean ret = true;
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);

		// Without a memberUid the request is parked: the flags are remembered, the login dialog
		// opens, and false tells the caller nothing was shown yet. A successful CID_LOGIN replays
		// this call.
		if (memberUid == null) {
			showLeaderboardAfterLogin = true;
			isMultiBoard = isMulti;
			showLoginDialog();
			ret = false;
		} else {
	        Intent intent = null;
			intent = new Intent(activity, LeaderBoardListActivity.class);
			intent.putExtra("memberUid", memberUid);
			
			// Board type passed to the list activity: S for single, M for multi.
			String type = "S";
			if (isMulti) {
				type = "M";
			}
			
			intent.putExtra("type", type);
			activity.startActivity(intent);
		}
		
		return ret;
    }
    
    public void logout() {
		// Relies on PrefUtil.clearAll to remove memberUid, which needLogin and the request methods
		// read.
		PrefUtil.clearAll(activity);
    }
    
    public int sendMyScore(String boardCode, int score) 
    {
    	int ret = 0;
		String memberUid = PrefUtil.getStrValue(activity, "memberUid", null);
		// Scores are sent only for a logged-in member; otherwise 0 is returned and no listener
		// call follows. A local command is used, so the jsonCommand field is untouched, and the
		// score travels as its decimal text, so 1500 is sent as 1500.
		if (memberUid != null && memberUid.length() != 0) {
	    	Integer key = getRequestKey();
	        JSONCommand jsonCommand = new JSONCommand(activity, "http://a-server.leaderboard.example/api/SetScore", memberUid);
	        jsonCommand.data = key;
	        jsonCommand.tag = CID_SET_SCORE;
	        jsonCommand.addPostBodyVariable("boardCode", boardCode);
	        jsonCommand.addPostBodyVariable("score", "" + score);
	        jsonCommand.setOnCommandResult(this);
	        mapRequest.put(key, jsonCommand);
	        jsonCommand.execute();
	        ret = key.intValue();
		} else {
			ret = 0;
		}

		return ret;
    }
    
    public void cancelRequest(int key) {
    	Integer iKey = new Integer(key);
    	// The entry is removed before the command is cancelled. Unknown or already completed keys,
    	// including 0, are ignored.
    	if (mapRequest.containsKey(iKey)) {
    		SimpleCommand command = mapRequest.get(iKey);
    		mapRequest.remove(iKey);
    		command.cancel();
    	}
    }

    void removeCommandFromMap(Command command) {
    	// Works only for commands whose data holds their Integer key; login commands carry the
    	// login id string there and never reach this method.
    	Integer key = (Integer) ((SimpleCommand) command).data;
    	mapRequest.remove(key);
    }
    
	@Override
	public void onCommandCompleted(Command command) {
        // The progress dialog belongs to a login or registration, so only their end closes it.
        if (progDlg != null && (((SimpleCommand) command).tag == CID_LOGIN || ((SimpleCommand) command).tag == CID_REGISTER_MEMBER)) {
        	progDlg.dismiss();
        	progDlg = null;
        }
        
		// Login and registration commands are never put in mapRequest, so only the other branches
		// remove a map entry.
		switch (((SimpleCommand) command).tag) {
		case CID_CHECK_GAME_CENTER_ACCOUNT:
		{
			removeCommandFromMap(command);
			
			boolean hasAccount = false;
			int errCode = command.getErrorCode();
			if (errCode == 0) {
				try {
					JSONCommand jsonCommand = (JSONCommand)command;
					// All three reads happen before any store, so a missing field stores nothing
					// and the listener hears false.
					String memberUid = jsonCommand.getBody().getString("memberUid");
					String nickname = jsonCommand.getBody().getString("nickname");
					String userId = jsonCommand.getBody().getString("id");

					PrefUtil.setStrValue(activity, "memberUid", memberUid);
					PrefUtil.setStrValue(activity, "nickname", nickname);
					PrefUtil.setStrValue(activity, "userId", userId);
					
					hasAccount = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (listener != null) {
				listener.onGameCenterAccountChecked(hasAccount);
			}
		}
		break;
		case CID_LOGIN:
		{
			JSONCommand jsonCommand = (JSONCommand)command;
			int errCode = command.getErrorCode();
			// On failure, the server message is shown; when it is dismissed, the listener is asked
			// for a login dialog with false.
			if (errCode != 0) {
				AlertUtil.showAlertOK(activity, "", jsonCommand.getErrorMsg(), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						if (listener != null) {
							listener.onNeedLoginDialog(false);
						}
					}
				});
				
			} else {

				try {
					JSONObject jsonObj = jsonCommand.getBody();
					
					// Every getString runs before any store, so a missing key skips all stores,
					// memberUid included, yet the listener below is still told of the login.
					String memberUid = jsonObj.getString("memberUid");
					String nickname = jsonObj.getString("nickname");
					String profileImage = jsonObj.getString("profileImage");
					String grade = jsonObj.getString("grade");
					String rating = jsonObj.getString("rating");
					String win = jsonObj.getString("win");
					String lose = jsonObj.getString("lose");
					String recent = jsonObj.getString("recent");
					String rune = jsonObj.getString("rune");
					String rank = jsonObj.getString("rank");
					String today = jsonObj.getString("today");

					// userId is the login id the user typed, carried in the command's data, not a
					// field from the server reply.
					PrefUtil.setStrValue(activity, "userId", jsonCommand.data.toString());
					PrefUtil.setStrValue(activity, "memberUid", memberUid);
					PrefUtil.setStrValue(activity, "nickname", nickname);
					PrefUtil.setStrValue(activity, "profileImage", profileImage);
					PrefUtil.setStrValue(activity, "grade", grade);
					PrefUtil.setStrValue(activity, "rating", rating);
					PrefUtil.setStrValue(activity, "win", win);
					PrefUtil.setStrValue(activity, "lose", lose);
					PrefUtil.setStrValue(activity, "recent", recent);
					PrefUtil.setStrValue(activity, "rune", rune);
					PrefUtil.setStrValue(activity, "rank", rank);
					PrefUtil.setStrValue(activity, "today", today);

					// Stamping LastProfileTime here lets requestMyProfile skip a fetch made right
					// after login.
					DLTime time = new DLTime();
					PrefUtil.setStrValue(activity, "LastProfileTime", time.toString());
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (listener != null) {
					listener.onLeaderBoardLogin();
				}
				
				// Replays a board-list request that was waiting for this login.
				if (showLeaderboardAfterLogin) {
					showLeaderboardAfterLogin = false;
					showBoardList(isMultiBoard);
				}
			}
		}
		break;
		case CID_REGISTER_MEMBER:
		{
			JSONCommand jsonCommand = (JSONCommand)command;
			int errCode = command.getErrorCode();
			// A rejected registration shows the server message, then reopens the register dialog
			// refilled from the reg temps.
			if (errCode != 0) {
				AlertUtil.showAlertOK(activity, "", jsonCommand.getErrorMsg(), new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						showRegisterDialog();
					}
				});
				
			} else {
				// Success stores nothing locally; the listener gets onNeedLoginDialog(true) so a
				// login can follow.
				if (listener != null) {
					listener.onNeedLoginDialog(true);
				}
			}
			
		}
		break;
		case CID_SET_SCORE:
		{
			JSONCommand jsonCommand = (JSONCommand)command;
			// Both success and failure reach the listener, along with the request key, error code
			// and message.
			Integer key = (Integer)jsonCommand.data;
			mapRequest.remove(key);
			
			if (listener != null) {
				listener.onSendMyScoreResult(key, jsonCommand.getErrorCode(), jsonCommand.getErrorMsg());
			}
			break;
		}
		case CID_GET_MY_PROFILE:
		{
			removeCommandFromMap(command);
			
			JSONCommand jsonCommand = (JSONCommand)command;
			handleGetMyProfile(jsonCommand);
		}
		break;
		case CID_SYNC_PURCHASE_INFO:
		{
			removeCommandFromMap(command);
			
			JSONCommand jsonCommand = (JSONCommand)command;
			handleSyncPurchaseInfo(jsonCommand);
		}
		break;
		case CID_DOWNLOAD_IMAGE:
		{
			removeCommandFromMap(command);

			if (listener != null) {
				Integer key = ((Integer)((SimpleCommand)command).data);
				// Success means an error code of 0; the file name is reported in either case.
				listener.onImageDownloadResult(key, (command.getErrorCode() == 0), ((HttpCommand)command).getFilename());
			}
			break;
		}
		default:
			break;
		}		
	}

	
	void showLoginDialog() 
	{
		if (isShowLoginDialog) return;
		isShowLoginDialog = true;
		
        final View loginView = activity.getLayoutInflater().inflate(R.layout.login_view, null);
        
        // With a game-center id, the password field is filled with name:id and hidden, so only the
        // id is typed.
        if (hasGameCenterId()) {
            EditText editText = (EditText)loginView.findViewById(R.id.leader_board_password);
            editText.setText(getGameCenterPassword());
            editText.setVisibility(View.GONE);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.leader_board_login_button_login);
        
        // The positive button switches to registration, clearing earlier register input first.
        builder.setPositiveButton(R.string.leader_board_login_button_register, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                isShowLoginDialog = false;
                
    			// reset register temps
                regTempUserId = null;
                regTempPassword = null;
                regTempConfirm = null;
                regTempNickname = null;
                
                showRegisterDialog();
            }
        });
        
        // Both the cancel button and backing out drop any parked board-list request and ask the
        // listener to exit the application.
        builder.setNegativeButton(R.string.leader_board_login_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                isShowLoginDialog = false;
				showLeaderboardAfterLogin = false;
				
				if (listener != null) {
					listener.onNeedExitApplication();
				}
            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                isShowLoginDialog = false;
				showLeaderboardAfterLogin = false;
				
				if (listener != null) {
					listener.onNeedExitApplication();
				}
			}
        });
        
        // Set up the input
        builder.setView(loginView);

        // The login button lives inside the custom view, so its listener is attached after show()
        // and uses the returned dialog to dismiss it.
        final AlertDialog loginDlg = builder.show();
        // Set up the login button
        
		Button loginBtn = (Button)loginView.findViewById(R.id.btn_leader_board_login);
		loginBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	        	EditText idEdit = (EditText)loginView.findViewById(R.id.leader_board_id);
	        	EditText passEdit = (EditText)loginView.findViewById(R.id.leader_board_password);

	        	// Input is trimmed but not checked for emptiness here; it goes to the server as it
	        	// is.
	        	String userId = idEdit.getText().toString().trim();
	        	String password = passEdit.getText().toString().trim();
	        	
	        	loginDlg.dismiss();
	        	isShowLoginDialog = false;

	        	sendLoginRequest(userId, password);
			}
		});
	}
	
	void showRegisterDialog() 
	{
        final View registerView = activity.getLayoutInflater().inflate(R.layout.register_view, null);
        
        // set temps....
        if (regTempUserId != null) {
            EditText editText = (EditText)registerView.findViewById(R.id.leader_board_id);
            editText.setText(regTempUserId);
        }
        if (regTempPassword != null) {
            EditText editText = (EditText)registerView.findViewById(R.id.leader_board_password);
            editText.setText(regTempPassword);
        }
        if (regTempPassword != null) {
            EditText editText = (EditText)registerView.findViewById(R.id.leader_board_confirm);
            editText.setText(regTempConfirm);
        }
        if (regTempNickname != null) {
            EditText editText = (EditText)registerView.findViewById(R.id.leader_board_nickname);
            editText.setText(regTempNickname);
        }
        
        // Game-center users get hidden password and confirm fields both preset to name:id, so they
        // always match and pass the checks below.
        if (hasGameCenterId()) {
        	String gcPassword = getGameCenterPassword();
        	
            EditText editText = (EditText)registerView.findViewById(R.id.leader_board_password);
            editText.setText(gcPassword);
            editText.setVisibility(View.GONE);
            
            editText = (EditText)registerView.findViewById(R.id.leader_board_confirm);
            editText.setText(gcPassword);
            editText.setVisibility(View.GONE);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.leader_board_login_button_register);
        builder.setPositiveButton(R.string.leader_board_login_button_register, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	EditText idEdit = (EditText)registerView.findViewById(R.id.leader_board_id);
            	EditText passEdit = (EditText)registerView.findViewById(R.id.leader_board_password);
            	EditText confirmEdit = (EditText)registerView.findViewById(R.id.leader_board_confirm);
            	EditText nickNameEdit = (EditText)registerView.findViewById(R.id.leader_board_nickname);

            	regTempUserId = idEdit.getText().toString().trim();
            	regTempPassword = passEdit.getText().toString().trim();
            	regTempConfirm = confirmEdit.getText().toString().trim();
            	regTempNickname = nickNameEdit.getText().toString().trim();
                dialog.dismiss();
            	
            	// The product of the lengths is 0 when any of id, password or confirm is empty;
            	// for example, 4*0*4 gives 0. The nickname is not checked. Each error alert
            	// reopens this dialog when dismissed.
            	if ((regTempUserId.length() * regTempPassword.length() * regTempConfirm.length()) == 0) {
            		AlertUtil.showAlertOK(activity, "", activity.getString(R.string.leader_board_register_err_need_input), 
            				new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
		                    dialog.dismiss();
		                    showRegisterDialog();
						}
					});
            	} else if (regTempPassword.equals(regTempConfirm) == false) {
            		// Password and confirm are compared after trimming; a mismatch also reopens
            		// the dialog.
            		AlertUtil.showAlertOK(activity, "", activity.getString(R.string.leader_board_register_err_invalid_confirm), 
            				new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
		                    dialog.dismiss();
		                    showRegisterDialog();
						}
					});
            	} else {
            		sendRegisterRequest(regTempUserId, regTempPassword, regTempNickname);
            	}
            }
        });
        
        // Backing out of registration asks the listener for a login dialog with false, as the
        // cancel button below does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
				
				if (listener != null) {
					listener.onNeedLoginDialog(false);
				}
			}
        });
        
        builder.setNegativeButton(R.string.leader_board_login_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (listener != null) {
                	listener.onNeedLoginDialog(false);
                }
            }
        });
        
        builder.setView(registerView);
        builder.show();
	}
	
	/**
	 * Cancels whatever the jsonCommand field last held. sendLoginRequest and sendRegisterRequest
	 * call this first, so a new login or registration replaces the previous command.
	 */
	void cancelRequest() {
    	if (jsonCommand != null) {
    		jsonCommand.cancel();
    		jsonCommand = null;
    	}
	}
	
	void sendLoginRequest(String loginId, String password) {
        cancelRequest();
        
        // Login sends no member id to the constructor; the id and the SHA-1 of the password go in
        // the body. The command stays out of mapRequest, and its data is the login id, later
        // stored as userId.
        jsonCommand = new JSONCommand(activity, "http://a-server.leaderboard.example/api/Login", null);
        jsonCommand.setOnCommandResult(this);
        
        jsonCommand.addPostBodyVariable("id", loginId);
        String digest = DigestUtil.sha1(password);
        
        jsonCommand.addPostBodyVariable("password", digest);
        
        jsonCommand.tag = CID_LOGIN;
        jsonCommand.data = loginId;
        
        jsonCommand.execute();
        // The spinner opens after execute. onCommandCompleted closes it, and cancelling it cancels
        // the request.
        showProgressDialog();
	}
	
	void sendRegisterRequest(String loginId, String password, String nickname) {
        cancelRequest();
        
        jsonCommand = new JSONCommand(activity, "http://a-server.leaderboard.example/api/RegisterMember", null);

        jsonCommand.addPostBodyVariable("id", loginId);
        
        String digest = DigestUtil.sha1(password);
        jsonCommand.addPostBodyVariable("password", digest);
        jsonCommand.addPostBodyVariable("nickname", nickname);
       
        // With a game-center id, the external type and id are sent as well, the same pair that
        // requestGameCenterAccount sends.
        if (hasGameCenterId()) 
        {
            jsonCommand.addPostBodyVariable("exType", gameCenterName);
            jsonCommand.addPostBodyVariable("exId", gameCenterUserId);
        }
        
        jsonCommand.tag = CID_REGISTER_MEMBER;
        
        jsonCommand.setOnCommandResult(this);
        jsonCommand.execute();
        showProgressDialog();
	}
	
	void showProgressDialog() {
		progDlg = new ProgressDialog(activity);
		progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelable: backing out cancels the pending request and asks the listener for a login
		// dialog with false.
		progDlg.setCancelable(true);
		
		progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				dialog.dismiss();
				cancelRequest();
				if (listener != null) {
					listener.onNeedLoginDialog(false);
				}
			}
        });
		progDlg.show();
	}
	
	boolean hasGameCenterId()
	{
		// Only the user id decides; an empty string counts as absent.
		return (gameCenterUserId != null && gameCenterUserId.length() > 0);
	}
	
	String getGameCenterPassword() {
		// The name, a colon, then the id: name GC with id 42 gives GC:42. A null part becomes the
		// text null through string concatenation.
		return gameCenterName + ":" + gameCenterUserId;
	}
	
	void handleGetMyProfile(JSONCommand jsonCommand) 
	{
		// Mirrors the login handler without memberUid, nickname and userId. A missing field clears
		// res before anything is stored, and no time is stamped, so the next requestMyProfile goes
		// to the server again.
		boolean res = (jsonCommand.getErrorCode() == 0);
		if (res) {
			JSONObject jsonObj = jsonCommand.getBody();
			
			try {
				String profileImage = jsonObj.getString("profileImage");
				String grade = jsonObj.getString("grade");
				String rating = jsonObj.getString("rating");
				String win = jsonObj.getString("win");
				String lose = jsonObj.getString("lose");
				String recent = jsonObj.getString("recent");
				String rune = jsonObj.getString("rune");
				String rank = jsonObj.getString("rank");
				String today = jsonObj.getString("today");

				PrefUtil.setStrValue(activity, "profileImage", profileImage);
				PrefUtil.setStrValue(activity, "grade", grade);
				PrefUtil.setStrValue(activity, "rating", rating);
				PrefUtil.setStrValue(activity, "win", win);
				PrefUtil.setStrValue(activity, "lose", lose);
				PrefUtil.setStrValue(activity, "recent", recent);
				PrefUtil.setStrValue(activity, "rune", rune);
				PrefUtil.setStrValue(activity, "rank", rank);
				PrefUtil.setStrValue(activity, "today", today);

				DLTime time = new DLTime();
				PrefUtil.setStrValue(activity, "LastProfileTime", time.toString());
				
			} catch (JSONException e) {
				e.printStackTrace();
				res = false;
			}
		}

		if (listener != null) {
			listener.onMyProfileReceived(res);
		}
	}
	
	void handleSyncPurchaseInfo(JSONCommand jsonCommand) 
	{
		// Only rune is refreshed; an error code or a missing field reports false.
		boolean res = (jsonCommand.getErrorCode() == 0);
		if (res) {
			JSONObject jsonObj = jsonCommand.getBody();
			
			try {
				String rune = jsonObj.getString("rune");
				PrefUtil.setStrValue(activity, "rune", rune);				
			} catch (JSONException e) {
				e.printStackTrace();
				res = false;
			}
		}
		
		if (listener != null) {
			listener.onSyncPurchaseInfoResult(res);
		}
	}
	
	/**
	 * Callbacks come from onCommandCompleted, from requestMyProfile's cached path, or from dialog
	 * handlers; key arguments equal the values returned by the request methods.
	 */
	public interface OnLeaderBoardClientEventListener 
	{
		void onLeaderBoardLogin();
		void onNeedLoginDialog(boolean isRegistered);
		void onSendMyScoreResult(int key, int errorCode, String errorMsg);
		void onMyProfileReceived(boolean res);
		void onSyncPurchaseInfoResult(boolean res);
		void onNeedExitApplication();
		void onGameCenterAccountChecked(boolean hasAccount);
		void onImageDownloadResult(int key, boolean res, String filename);
	}
}
