/*
 * Wraps an HttpCommand POST in a JSON request and reply. execute() checks connectivity, adds
 * memberUid, deviceId, a SHA-1 value derived from the device id, app version and langType to the
 * form variables, and registers itself as the HttpCommand's completion listener.
 * onCommandCompleted maps a transport failure to ERR_JSON_SERVER_ERROR; otherwise it reads
 * errorCode, errorMsg and an optional body object from the reply, then calls Fire(). With no
 * connection, a delayed message whose id is the error code is reported through handleMessage.
 */
package app.pattern;

import android.content.Context;
import android.os.Message;

import app.util.AppUtil;
import app.util.DisplayUtil;
import app.util.NetUtil;

import com.ValteVik.RMSingle.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommand extends SimpleCommand implements Command.OnCommandCompletedListener
{
	public static final int ERR_JSON_NO_CONNECTION = 3000;
	public static final int ERR_JSON_SERVER_ERROR = 3001;
	public static final int ERR_JSON_INVALID_FORMAT = 3002;
	
	/**
	 * Kept across execute() calls, so variables added earlier stay and the fixed keys are
	 * overwritten each time.
	 */
	HashMap<String, String> postBody = new HashMap<String, String>();

	Context context = null;
	String url = null;
	String memberUid = null;
	String errorMsg = null;
	HttpCommand httpCommand = null;
	
	JSONObject responseBody = null;
	
	public JSONCommand(Context context, String url, String memberUid)
	{
		this.context = context;
		this.url = url;
		this.memberUid = memberUid;
	}
	
	public void addPostBodyVariable(String key, String value)
	{
		postBody.put(key, value);
	}
	
	public String getErrorMsg()
	{
		return errorMsg;
	}
	
	public JSONObject getBody()
	{
		return responseBody;
	}
	
	@Override
	public void execute()
	{
		if(!NetUtil.isInternetConnected(context))
		{
			// no connection error
			sendMessageDelayed(obtainMessage(ERR_JSON_NO_CONNECTION), 10);
		}
		else
		{
			// memberUid is sent only when non-empty; otherwise any value put under that key
			// through addPostBodyVariable is kept.
			if( memberUid != null && memberUid.length() > 0)
			{
				postBody.put("memberUid", memberUid);
			}
			
			String deviceId = NetUtil.getDeviceId(context);
			postBody.put("deviceId", deviceId);
			
			String ticket = getTicket(deviceId);
			postBody.put("ticket", ticket);
			
			String version = AppUtil.getAppVersion(context);
			postBody.put("version", version);
			
			if( DisplayUtil.isKorean())
			{
				postBody.put("langType", "ko");
			}
			else
			{
				postBody.put("langType", "en");
			}
			
			httpCommand = new HttpCommand();
			httpCommand.setOnCommandResult(this);
			httpCommand.setUrl(url);
			httpCommand.setPostBody(postBody);
			httpCommand.execute();
		}
	}
	
	@Override
	public void cancel()
	{
		if(httpCommand != null)
		{
			httpCommand.cancel();
			httpCommand = null;
		}
		
		// Also removes a pending no-connection message, so a cancelled command does not fire it.
		removeMessages(ERR_JSON_NO_CONNECTION);
	}
	
	@Override
	public void onCommandCompleted(Command cmd)
	{
		errorCode = cmd.getErrorCode();
		// Any non-zero transport code, including an HTTP status failure, is replaced by
		// ERR_JSON_SERVER_ERROR.
		if(errorCode != 0)
		{
			errorCode = ERR_JSON_SERVER_ERROR;
			errorMsg = context.getResources().getString(R.string.json_err_server_error);
		}
		else
		{
			String response = httpCommand.getResponseText();
			try
			{
				JSONObject result = new JSONObject(response);
				// The reply's errorCode field is read as text and parsed, so a reply carrying "0"
				// gives callers errorCode 0, meaning success.
				errorCode = Integer.parseInt(result.getString("errorCode"));
				errorMsg = result.getString("errorMsg");
				
				// body is optional; without it responseBody keeps its previous value, which is
				// null for a fresh command.
				if(result.has("body"))
				{
					responseBody = result.getJSONObject("body");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				errorCode = ERR_JSON_INVALID_FORMAT;
				errorMsg = context.getResources().getString(R.string.json_err_invalid_format);
			}
			
		}
		
		Fire();
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		// The message id is itself the error code, so errorCode becomes ERR_JSON_NO_CONNECTION.
		case ERR_JSON_NO_CONNECTION:
			errorCode = msg.what;
			errorMsg = context.getResources().getString(R.string.json_err_no_connection);
			
			Fire();
			break;
			
		default:
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Copies mirrored bytes into the even positions of the first half, then hashes with SHA-1. For
	 * a 6-byte id, i runs 0 to 2, so data[0]=data[5] and data[2]=data[3] while index 1 is
	 * unchanged. Returns an empty string if SHA-1 is unavailable.
	 */
	String getTicket(String deviceId)
	{
		byte[] data = deviceId.getBytes();
		int len = data.length;
		
		for( int i=0; i<len/2; i++ )
		{
			if(i%2==0)
				data[i] = data[len-i-1];
		}
		
		String result = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte [] encryptData = md.digest(data);

			for (int i = 0; i < encryptData.length; i++)
			{
				// %02x prints a signed byte as two unsigned hex digits, giving 40 characters for
				// the 20-byte digest.
				result += String.format("%02x", encryptData[i]);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
        return result;
	}
}
