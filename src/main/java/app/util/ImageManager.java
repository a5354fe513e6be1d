/*
 * Downloads images by URL on background threads, at most ten at once, and announces each bitmap
 * through EventDispatcher on the thread that created the manager. requestImage shares one
 * reference-counted task per URL and queues new tasks, and doNextTask starts them while slots
 * remain. Each worker fetches through ImageUtil with a file cache and posts its task to the
 * handler. The handler's completeTask dispatches the event and calls cancel to free the slot.
 * initManager must set the cache folder before any request.
 */
package app.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageManager {

	public static final int EVT_IMAGE_EVENT = -77777;
	
	static ImageManager instance = null;

	public static ImageManager getInstance(){
		if( instance == null ){
			instance = new ImageManager();
		}

		return instance;
	}
	
	String cacheFilePath;
	
	public void initManager(String path){
		cacheFilePath = path;
		FileUtil.makeDirectory(cacheFilePath);
	}

	public class ImageTask {
		
		ImageTask(String url){
			imageUrl = url;
			refCount = 1;
		}
		
		String imageUrl;
		
		public String getImageUrl(){
			return imageUrl;
		}
		
		Thread thread;
		int refCount;

		void start(){
			thread = new Thread(){
				@Override
				public void run(){
					handleTask();		
				}
			};
			
			thread.start();
		}

		boolean cancelled;
		/**
		 * Frees the task's thread slot, if it has one, and starts the next waiting task; it runs on
		 * completion and when the last reference is released.
		 */
		void cancel(){
			
			if( thread != null ){
				cancelled = true;
				
				
				thread = null;
				
				currentThreadCount--;
			}
			
			// A task released while still waiting never took a slot; it only leaves the queue.
			requestMap.remove(imageUrl);
			waitingList.remove(this);
			
			doNextTask();
		}
		
		void addRef(){
			refCount++;
		}

		void releaseRef(){
			refCount--;
			if( refCount == 0 ){
				cancel();
			}
		}
		
		Bitmap bitmap;
		public Bitmap getBitmap(){
			return bitmap;
		}
		
		String getFilenameFromUrl(String url){
			url = url.replace("http://", "").replace("/", "_").replace("%", "_").replace("&", "_");
			return url + ".dat";
		}

		void handleTask(){
			
			// A task cancelled before its thread runs skips the download but still posts itself,
			// and completeTask then ignores it.
			if( cancelled == false ){
				String filepath = cacheFilePath + "/" + getFilenameFromUrl(imageUrl);
				
				bitmap = ImageUtil.downloadImageFromUrl(imageUrl, filepath, true);	
			}

			Message msg = handler.obtainMessage();
			msg.obj = this;
			handler.sendMessage(msg);
		}
	}

	final int MAX_THREAD_COUNT = 10;
	int currentThreadCount = 0;
	
	HashMap<String, ImageTask> requestMap = new HashMap<String, ImageManager.ImageTask>();
	ArrayList<ImageTask> waitingList = new ArrayList<ImageManager.ImageTask>();
	
	/**
	 * A repeat request for a pending URL adds a reference instead of a second download; a
	 * completed task has left the map, so a later request fetches again.
	 */
	public void requestImage(String url){

		if( requestMap.containsKey(url) ){
			ImageTask task = requestMap.get(url);
			task.addRef();
		}else{
			ImageTask task = new ImageTask(url);
			requestMap.put(url, task);
			waitingList.add(task);
			
			doNextTask();
		}
	}
	
	public void cancelImageRequest(String url){
		if( requestMap.containsKey(url) ){
			ImageTask task = requestMap.get(url);
			task.releaseRef();
		}
	}
	
	
	/**
	 * Starts at most one waiting task per call, oldest first, and only while fewer than
	 * MAX_THREAD_COUNT threads are running.
	 */
	void doNextTask(){
		if( waitingList.size() == 0 ) return ;
		if( currentThreadCount >= MAX_THREAD_COUNT ) return ;
		
		ImageTask task = waitingList.remove(0);
		task.start();
		
		currentThreadCount++;
	}
	
	void completeTask(ImageTask task){
		
		if( task.cancelled == false ){
			
			EventDispatcher.getInstance().dispatchEvent(EVT_IMAGE_EVENT, task);
			
			task.cancel();
		}
	}
	
	
	Handler handler = new Handler(){
		@Override
        public void handleMessage(Message msg) {

			ImageTask task = (ImageTask)msg.obj;
			completeTask(task);
		}
	};
	
	public ImageManager(){
		
	}

}
