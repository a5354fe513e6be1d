/*
 * Runs one HTTP request on a worker thread and reports back through messages. execute() builds a
 * POST when form variables are set and a GET otherwise, adds headers, and opens the output file
 * when a filename is given, then starts run() on a new thread. run() either streams the body into
 * that file with throttled progress messages or reads the whole body as text, records errorCode
 * and statusCode, and posts a completion message that handleMessage turns into Fire(). cancel()
 * sets aborted under the object lock, aborts the request, waits for the thread and clears state so
 * no late completion is delivered. With reuseCachedFile set and the file present, the thread skips
 * the network and only posts completion.
 */
package app.pattern;

import android.os.Message;
import android.util.Log;

import app.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpCommand extends SimpleCommand implements Runnable
{
	public final int ERR_HTTP_INVALID_SIZE = 1001;
	public final int ERR_HTTP_INTERNAL_ERROR = 1002;
	public final int ERR_HTTP_FILE_ERROR = 1003;

	/**
	 * Read chunk size for file downloads: 20 KB per read call.
	 */
	private final int BUFFER_SIZE = (20*1024);

	private final int EVT_ID_COMPLETED = 1;
	private final int EVT_ID_PROGRESS = 2;
	
	/**
	 * Minimum gap in milliseconds between two progress messages during a file download.
	 */
	private final long PROGRESS_NOTI_TIME = 100;

	public static interface OnHttpCommandProgressListener
	{
		public void onHttpCommandProgress(HttpCommand cmd, long contentLength, long loadedLength);
	}
	
	protected OnHttpCommandProgressListener progressListener = null;
	
	protected String url = null;
	protected String responseText = "";
	
	/**
	 * Either supplied to the constructor or created in execute(); only a client created there is
	 * shut down at the end of run(), as tracked by needShutdown.
	 */
	protected HttpClient httpClient = null;
	protected Thread thread = null;
	
	protected HttpRequestBase httpRequest = null;
	/**
	 * Non-null only when execute() opened the target file; run() uses it to choose between the
	 * file download path and the text response path.
	 */
	protected FileOutputStream oStream = null;
	/**
	 * Written under the object lock by cancel() and read under the same lock in run() before the
	 * completion message is posted.
	 */
	protected boolean aborted = false;
	protected boolean needShutdown = false;
	protected HashMap<String, String> headers = null;
	protected String filename = null;
	protected long lastTime = 0;
	protected HashMap<String, String> postBody = null;

	protected long contentLength = 0;
	protected long currentSize = 0;
	protected boolean reuseCachedFile = false;
	/**
	 * Set when reuseCachedFile is on and the target file already exists; run() then makes no
	 * request and only posts completion.
	 */
	protected boolean cacheHit = false;

	/**
	 * Stays 200 unless a response with another status is seen, so a request that fails before any
	 * response still reads 200 here and callers must check errorCode first.
	 */
	protected int statusCode = HttpStatus.SC_OK;
	
	public HttpCommand()
	{
		httpClient = null;
	}
	
	public HttpCommand(HttpClient client)
	{
		// use outside http client
		httpClient = client;
	}
	
	public void setPostBody(HashMap<String, String> body)
	{
		postBody = body;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	/**
	 * Creates the map on first use, so variables can be added without calling setPostBody; a
	 * repeated name replaces the earlier value.
	 */
	public void addPostVariable(String name, String value)
	{
		if(postBody == null)
		{
			this.postBody = new HashMap<String, String>();
		}

		postBody.put(name, value);
	}
	
	public void setReuseCachedFile(boolean use)
	{
		reuseCachedFile = use;
	}
	
	@Override
	public void execute()
	{
		// filename is set, use file output stream
		if(filename != null)
		{
			if(reuseCachedFile && FileUtil.fileExists(filename))
			{
				cacheHit = true;
			}
			else
			{			
				try
				{
					// Creates the parent directory first; any failure here posts completion at
					// once with ERR_HTTP_FILE_ERROR and no thread is started.
					FileUtil.makeDirectory(FileUtil.extractFilePath(filename));
							
					File file = new File(filename);
					file.createNewFile();
					oStream = new FileOutputStream(file);
				}
				catch(Throwable th)
				{
					oStream = null;
					errorCode = ERR_HTTP_FILE_ERROR;
					Log.d("HttpCommand", "ErrorCode : " + errorCode, th);
					sendMessage(obtainMessage(EVT_ID_COMPLETED));
					return;
				}
			}
		}
		
		if(!cacheHit)
		{
			// A non-null body map, even an empty one, makes the request a POST with the pairs
			// form-encoded in UTF-8, in HashMap iteration order.
			if(postBody != null)
			{
				Set<String> keys = postBody.keySet();
				ArrayList<BasicNameValuePair> postArgs = new ArrayList<BasicNameValuePair>(keys.size());
				Iterator<String> it = keys.iterator();
				while(it.hasNext())
				{
					String key = it.next();
					postArgs.add(new BasicNameValuePair(key, postBody.get(key)));
				}
				
				HttpPost post = new HttpPost(url);
		        try
		        {
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postArgs, "UTF-8");
					post.setEntity(entity);
				}
		        catch (UnsupportedEncodingException e)
		        {
					e.printStackTrace();
				}
		        httpRequest = post;
			} 
			else
			{
				httpRequest = new HttpGet(url);
			}
			
			if(headers != null)
			{
				Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
				while(it.hasNext())
				{
					Map.Entry<String, String> e = it.next();
					httpRequest.addHeader(e.getKey(), e.getValue());
				}
			}
			
			// Without an outside client, a fresh one is made for each request and marked for
			// shutdown after run().
			if(httpClient == null)
			{
				httpClient = new DefaultHttpClient();
				needShutdown = true;
			}
		}
		
		// The thread starts even on a cache hit, so completion reaches the caller through the
		// message path and never as a direct call from execute().
		thread = new Thread(this);		
		thread.start();
	}
	
	@Override
	public void cancel()
	{
		// Does nothing before execute() has built a request, including on a cache hit, where
		// httpRequest stays null.
		if(httpRequest != null)
		{
			synchronized (this)
			{
				aborted = true;
			}

			// Aborting makes the blocking execute or read in run() fail, so join() below returns
			// once run() has finished its error handling.
			httpRequest.abort();
			
			try
			{
				thread.join();
			}
			catch(Throwable th)
			{
			}
			
			// reset the request state
			reset();
			// reset() clears aborted, so a completion queued before cancel is removed here
			removeMessages(EVT_ID_COMPLETED);
		}
	}

	public void setOnHttpCommandProgressListener(OnHttpCommandProgressListener l)
	{
		progressListener = l;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public void setHeaderMap(HashMap<String, String> headerMap)
	{
		headers = headerMap;
	}
	
	public String getResponseText()
	{
		return responseText;
	}

	/**
	 * Clears the listener, URL, request, client, stream and headers and drops the aborted flag;
	 * filename, postBody, reuseCachedFile, cacheHit and statusCode keep their values.
	 */
	public void reset()
	{
		progressListener = null;
		url = null;
		responseText = "";
		
		httpClient = null;
		thread = null;

		httpRequest = null;
		oStream = null;
		aborted = false;
		needShutdown = false;
		headers = null;
	}
	
	@Override
	public void run()
	{
		// Runs on the thread started by execute(); the errorCode set here is what the caller reads
		// once the completion message is handled.
		if(!cacheHit)
		{
			if(oStream != null)
			{
				try
				{
					// A non-200 status throws after draining the body and lands in the catch
					// below, which turns a zero errorCode into ERR_HTTP_INTERNAL_ERROR.
					HttpResponse response = httpClient.execute(httpRequest);
					
					statusCode = response.getStatusLine().getStatusCode();
					if(statusCode != HttpStatus.SC_OK)
					{
						// Consumed so that a client passed in gets its connection back.
						if(response.getEntity() != null)
							response.getEntity().consumeContent();
						throw new Throwable(response.getStatusLine().getReasonPhrase());
					}
					
					HttpEntity entity = response.getEntity();
					contentLength = entity.getContentLength();

					InputStream is = entity.getContent();
		        
					int readSize = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					currentSize = 0;
					// Backdated by one interval so that the first chunk read already posts a
					// progress message.
					lastTime = System.currentTimeMillis() - PROGRESS_NOTI_TIME;

					// Example: a 50 KB body read in full 20 KB chunks gives currentSize 20480,
					// 40960, then 51200, and a progress message goes out only when at least 100 ms
					// have passed since the last one.
					while((readSize = is.read(buffer, 0, BUFFER_SIZE)) > 0)
					{
						currentSize += readSize;
						oStream.write(buffer, 0, readSize);
						
						long curTime = System.currentTimeMillis();
						if( curTime - lastTime >= PROGRESS_NOTI_TIME )
						{
							lastTime = curTime;
							sendMessage(obtainMessage(EVT_ID_PROGRESS));
						}
					}

					// A mismatch between declared and written bytes, such as 1000 declared against
					// 800 received, keeps the partial file and reports ERR_HTTP_INVALID_SIZE.
					if(contentLength != currentSize)
					{
						errorCode =  ERR_HTTP_INVALID_SIZE;
						throw new Throwable("Invalid Size : ContentLength-" + contentLength + ", FileSize-" + currentSize);
					}

					oStream.close();
					errorCode = 0;
				}
				catch(Throwable th)
				{
					// Keeps a more specific code such as ERR_HTTP_INVALID_SIZE; any other failure
					// is marked as internal.
					if(errorCode == 0)
						errorCode = ERR_HTTP_INTERNAL_ERROR;
					
					Log.d("HttpCommand", "ErrorCode : " + errorCode, th);
					
					try
					{
						oStream.close();
					}
					catch(Throwable e)
					{
					}
				}

				oStream = null;
			}
			else
			{
				// BasicResponseHandler returns the body for statuses below 300 and throws
				// HttpResponseException otherwise; that exception's status is copied into
				// statusCode.
				ResponseHandler<String> handler = new BasicResponseHandler();
		        try
		        {
		        	responseText = httpClient.execute(httpRequest, handler);
		        	errorCode = 0;
		        }
		        catch(ClientProtocolException e)
		        {
		        	e.printStackTrace();
		        	if(e.getClass().equals(HttpResponseException.class))
					{
						statusCode = ((HttpResponseException)e).getStatusCode();
					}
		        	errorCode = ERR_HTTP_INTERNAL_ERROR;
		        }
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		        	errorCode = ERR_HTTP_INTERNAL_ERROR;
				}
			}
			
			// Shuts down only a client created in execute(); a client supplied to the constructor
			// is left open.
			if(needShutdown)
				httpClient.getConnectionManager().shutdown();
		}

		// The lock pairs with cancel(): once aborted is set, no new completion is queued, and
		// cancel() removes one that is already queued.
		synchronized (this)
		{
			if(!aborted)
			{
				sendMessage(obtainMessage(EVT_ID_COMPLETED));
			}
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		// Superclass handling runs for every message, including those dropped just below.
		super.handleMessage(msg);

		// Drops messages handled while cancel is under way; cancel() removes a queued completion.
		if(aborted)
			return;
		
		switch(msg.what)
		{
		case EVT_ID_COMPLETED:
			Fire();
			break;
			
		// Reports contentLength and currentSize as they stand when the message is handled, which
		// may be ahead of the moment it was posted.
		case EVT_ID_PROGRESS:
			if(progressListener != null)
				progressListener.onHttpCommandProgress(this, contentLength, currentSize);
			break;
			
		}
	}

	public int getStatusCode() {
		return statusCode;
	}
}
