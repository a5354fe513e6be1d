/*
 * Runs one HTTP GET on a background thread and reports the outcome on the thread whose looper this
 * Handler was created on. executeGet stores the request, adds headers, creates a DefaultHttpClient
 * when none was given and starts run. The file variant first opens an output stream, so run
 * streams the body to disk with progress callbacks; otherwise run reads the whole body into
 * responseText. When run ends it posts a message to itself, and handleMessage calls the listener's
 * success or failure method unless abort was called first.
 */
package app.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class SimpleHttpClient extends Handler implements Runnable
{
	public static interface OnSimpleHttpEventListener
	{
		public void onDownloadProgress(SimpleHttpClient client, long current, long total);

		public void onDownloadSucceeded(SimpleHttpClient client);

		public void onDownloadFailed(SimpleHttpClient client);
	}

	/**
	 * Size of each read; progress is reported once per chunk of up to 20 KiB.
	 */
	private final int BUFFER_SIZE = 20 * 1024;

	protected String url;

	protected OnSimpleHttpEventListener listener;

	protected String responseText = "";

	protected HttpClient httpClient = null;

	protected Thread thread = null;

	protected HttpGet httpGet = null;

	protected FileOutputStream oStream = null;

	protected boolean aborted = false;

	protected boolean succeeded = false;

	protected Handler handler = null;

	protected Object data = null;

	/**
	 * Set only when the constructor got a null client, so run shuts down the client this class
	 * created and leaves a caller-supplied one open.
	 */
	protected boolean needShutdown = false;

	public SimpleHttpClient(HttpClient client)
	{
		httpClient = client;
		if (httpClient == null)
		{
			needShutdown = true;
		}
	}

	public boolean executeGet(String url_, OnSimpleHttpEventListener listener_, Object data_, HashMap<String, String> headers)
	{
		// The thread field is never cleared, so each instance serves one request and every later
		// call returns false.
		if (thread != null)
			return false;
		Log.d("SimpleHttpClient", url_);
		url = url_;
		listener = listener_;
		data = data_;
		httpGet = new HttpGet(url_);

		if (headers != null)
		{
			Iterator<Map.Entry<String, String>> iter = headers.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, String> item = iter.next();
				httpGet.addHeader(item.getKey(), item.getValue());
			}
		}

		if (httpClient == null)
		{
			httpClient = new DefaultHttpClient();
		}
		thread = new Thread(this);
		thread.start();
		return true;
	}

	/**
	 * A non-null oStream is what sends run down the download branch; if the file can't be created
	 * or opened, no thread is started and false is returned.
	 */
	public boolean executeGet(String url_, String path, OnSimpleHttpEventListener listener_, Object data_, HashMap<String, String> headers)
	{
		// Refused before the file is opened, so a running download keeps its stream and file.
		if (thread != null)
			return false;
		try
		{
			File file = new File(path);
			file.createNewFile();
			oStream = new FileOutputStream(file);
		}
		catch (Throwable e)
		{
			oStream = null;
			return false;
		}
		return executeGet(url_, listener_, data_, headers);
	}

	public Object getData()
	{
		return data;
	}

	public String getResponseText()
	{
		return responseText;
	}

	/**
	 * Sets the flag under the same lock run holds while posting its message, then blocks the
	 * caller until run returns, so handleMessage sees aborted and skips the listener. Before
	 * executeGet, httpGet is null and this does nothing.
	 */
	public void abort()
	{
		if (httpGet != null)
		{
			synchronized (this)
			{
				aborted = true;
			}
			httpGet.abort();
			try
			{
				thread.join();
			}
			catch (Throwable e)
			{
			}

		}
	}

	protected void reset()
	{

	}

	public void run()
	{
		if (oStream != null)
		{
			try
			{
				HttpResponse resp = httpClient.execute(httpGet);
				if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					final HttpEntity entity = resp.getEntity();
					// The entity reports -1 when no length is declared, which never equals a byte
					// count, so such downloads end as failures.
					long totalSize = entity.getContentLength();
					InputStream iStream = entity.getContent();
					byte[] bytes = new byte[BUFFER_SIZE];
					int len = 0;
					long currentSize = 0;
					while ((len = iStream.read(bytes, 0, BUFFER_SIZE)) > 0)
					{
						currentSize += len;
						oStream.write(bytes, 0, len);
						// This callback runs on the worker thread, not on the Handler's thread.
						if (listener != null)
							listener.onDownloadProgress(this, currentSize, totalSize);
					}
					// For example, 50000 declared bytes with 40960 read throws, the catch closes
					// the stream, and succeeded stays false.
					if (totalSize == currentSize)
					{
						oStream.close();
						succeeded = true;
					}
					else
					{
						throw new Throwable("Incorrect File Size");
					}

				}
				else
				{
					// Consumed so that a caller-supplied client gets its connection back.
					if (resp.getEntity() != null)
						resp.getEntity().consumeContent();
					throw new Throwable(resp.getStatusLine().getReasonPhrase());
				}
			}
			catch (Throwable ce)
			{
				Log.d("SimpleHttpClient", "Http Error", ce);
				try
				{
					oStream.close();
				}
				catch (Throwable e)
				{

				}
			}
			oStream = null;
		}
		else
		{
			try
			{
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for status codes of 300 or above; the empty catch
				// leaves succeeded false and responseText as "".
				responseText = httpClient.execute(httpGet, responseHandler);
				succeeded = true;
			}
			catch (Throwable ce)
			{

			}
		}
		if (needShutdown)
		{
			httpClient.getConnectionManager().shutdown();
		}
		synchronized (this)
		{
			if (aborted)
			{
				reset();
			}
			sendMessage(this.obtainMessage());
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		// Both outcomes are delivered here on the Handler's thread; an abort suppresses both.
		if (!aborted && listener != null)
		{
			if (succeeded)
				listener.onDownloadSucceeded(this);
			else
				listener.onDownloadFailed(this);
		}
	}
}
