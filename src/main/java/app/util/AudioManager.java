/*
 * Plays one sound at a time from an app asset, a raw resource or a file path through one shared
 * MediaPlayer. Each entry point opens a descriptor and hands it to open, which stops and releases
 * any current player, builds a new one and prepares it asynchronously. onPrepared then seeks and
 * starts it, and onCompletion releases it and fires the caller's one-shot listener. init must
 * supply the Activity before asset or resource playback, and pause, resume, stop and position
 * queries all act on whichever player is current.
 */
package app.util;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class AudioManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	// Singleton
	protected static AudioManager inst = null;
	protected AudioManager(){}

	protected Activity activity = null;

	protected AudioPlayCompleteListener listener = null;
	public interface AudioPlayCompleteListener{
		public void OnAudioPlayComplete();
	}

	/**
	 * Lazily creates the shared instance on first call; later calls return the same object with
	 * its current player state.
	 */
	public static AudioManager getInstance(){
		if( inst == null ){
			inst = new AudioManager();	
		}

		return inst;
	}

	/**
	 * The Activity supplies getAssets and getResources; until this runs, asset and resource
	 * playback throw inside their try blocks and return false.
	 */
	public void init(Activity act){
		activity = act;
	}
	
	protected MediaPlayer player = null;

	/**
	 * True means the asset's descriptor reached the player, not that the sound finished; a missing
	 * asset or a missing init is logged and gives false.
	 */
	public boolean playFromAssets(String fileName, AudioPlayCompleteListener listener){

		boolean ret = false;
		
		Log.d("EasyVocaRoid", "MediaPlayer play : path-" + fileName);
		
		AssetFileDescriptor afd = null;
		try {
			
			// openFd reads the asset in place inside the package, so the asset must be stored
			// uncompressed; the start offset and length passed on select its bytes.
			afd = activity.getAssets().openFd(fileName);
			
			play(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), listener);

			afd.close();

			ret = true;

		} catch (Throwable e) {
			Log.d("EasyVocaRoid", "MediaPlayer play Error", e);
			try { if( afd != null ) afd.close(); } catch (Throwable t) { }
		}
		
		return ret;
	}
	
	public boolean playFromFile(String fileName, AudioPlayCompleteListener listener, String folderPath){
		boolean ret = openFromFile(fileName, listener, folderPath, 0);
		if( ret ){
			try{
				player.prepareAsync();
			}catch(Throwable t){
				
			}
		}
		
		return ret;
	}
	
	/**
	 * With a non-empty folderPath the path is folderPath + "/" + fileName, e.g. ("a.mp3",
	 * "/sdcard/voca") gives "/sdcard/voca/a.mp3"; goTo is the start position in milliseconds that
	 * onPrepared seeks to.
	 */
	public boolean openFromFile(String fileName, AudioPlayCompleteListener listener, String folderPath, int goTo){

		boolean ret = false;
		
		String path = fileName;
		
		if( folderPath != null && folderPath.length() > 0 ){
			path = folderPath + "/" + fileName;
		}

		Log.d("EasyVocaRoid", "MediaPlayer play : path-" + path);
		
		FileInputStream fis = null;
		try {

			File myFile = new File(path);
			fis = new FileInputStream(myFile);
			FileDescriptor fd = fis.getFD();
			
			
			// Offset and length of 0 make open use the whole file.
			open(fd, 0, 0, listener, goTo);
			
			fis.close();

			ret = true;

		} catch (Throwable e) {
			Log.d("EasyVocaRoid", "MediaPlayer play Error", e);
			try { if( fis != null ) fis.close(); } catch (Throwable t) { }
		}
		
		return ret;
	}

	public boolean playFromResource(int resId, AudioPlayCompleteListener listener){

		boolean ret = false;
		
		Log.d("EasyVocaRoid", "MediaPlayer play : resId-" + resId);
		
		AssetFileDescriptor afd = null;
		try {
			
			afd = activity.getResources().openRawResourceFd(resId);
			
			play(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(), listener);

			afd.close();

			ret = true;

		} catch (Throwable e) {
			Log.d("EasyVocaRoid", "MediaPlayer play Error", e);
			try { if( afd != null ) afd.close(); } catch (Throwable t) { }
		}
		
		return ret;
	}

	protected void open(FileDescriptor fd, long offset, long length, AudioPlayCompleteListener listener, int goTo) throws Throwable{
		// stop previous sound
		stop();

		// Assigned after stop, which clears the listener, so the new listener is not wiped.
		this.listener = listener;

		// create player
		try {

			player = new MediaPlayer();
			player.setOnCompletionListener(this);

			// A zero length means the whole descriptor; assets and resources pass their slice of
			// the package file instead.
			if( length == 0 ){
				player.setDataSource(fd);
			}else{
				player.setDataSource(fd, offset, length);
			}
			
			// Stored before preparing so onPrepared finds the seek target.
			lastPosition = goTo;
			player.setOnPreparedListener(this);
			player.prepareAsync();

		} catch (Throwable e) {

			// On failure the half-built player is released and dropped so pause, resume and
			// getCurrentPostion see no player.
			if( player != null ) player.release();
			player = null;

			Log.d("EasyVocaRoid", "MediaPlayer play Error", e);

			throw e;
		}
	}

	
	protected void play(FileDescriptor fd, long offset, long length, AudioPlayCompleteListener listener) throws Throwable{
		
		
		open(fd, offset, length, listener, 0);
		
		try{
			player.prepareAsync();
		}catch(Throwable t){
			
		}
	}
	
	/**
	 * Pending seek target in milliseconds; 0 means start from the beginning.
	 */
	protected int lastPosition = 0;

	public void pause(){
		if(player != null )
			try {
				player.pause();
			} catch (Throwable e) {
				Log.d("EasyVocaRoid", "MediaPlayer Pause Error", e);
			}
	}

	public void resume(){
		if( player != null ){
			try {
				player.start();
			} catch (Throwable e) {
				Log.d("EasyVocaRoid", "MediaPlayer Resume Error", e);
			}
		}
	}

	/**
	 * Clearing the listener first means a stopped sound never reports completion, and dropping the
	 * player makes the next open build a fresh one.
	 */
	public void stop(){
		this.listener = null;
		if( player != null ){
			try {
				player.stop();
				player.release();
			} catch (Throwable e) {
				Log.d("EasyVocaRoid", "MediaPlayer Stop Error", e);
			}

			player = null;
		}
	}
	
	/**
	 * Position in milliseconds, or 0 when nothing is loaded or playback has finished.
	 */
	public int getCurrentPostion(){
		
		if( player == null ) return 0;

		return player.getCurrentPosition();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("EasyVocaRoid", "MediaPlayer onCompletion");
		// The released player is dropped, so getCurrentPostion, pause and resume see no player.
		player.release();
		player = null;
		if( listener != null ){
			// Cleared before the callback so that a callback which starts another sound, and so
			// sets a new listener through open, keeps that new listener.
			AudioPlayCompleteListener temp = listener;
			listener = null;
			temp.OnAudioPlayComplete();
			Log.d("EasyVocaRoid", "MediaPlayer OnAudioPlayComplete Fired");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		// Seeks only for a nonzero target, then resets it so the next prepared sound starts from
		// the beginning.
		if( lastPosition != 0 ){
			mp.seekTo(lastPosition);
			lastPosition = 0;
		}
		
		mp.start();
	}


}
