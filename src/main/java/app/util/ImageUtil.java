/*
 * Static helpers that turn views, files, assets and URLs into Bitmaps, put decoded images onto
 * ImageViews, ImageButtons and view backgrounds, and save Bitmaps as PNG. The set-from methods
 * decode with BitmapFactory and print any exception instead of throwing it. downloadImageFromUrl
 * serves ImageManager's file cache: it reads the cached file when asked, and otherwise downloads
 * the URL into that file and decodes it from disk.
 */
package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageUtil {

	
	/**
	 *  View
	 */
	public static Bitmap createBitmapFromView(View view){
		// The view must already be laid out, because a zero width or height makes createBitmap
		// throw; drawing onto the Canvas copies the view's current look.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		view.draw(c);
		
		return b;
	}

	/**
	 *  File
	 */
	public static Bitmap createImageFromFile(String path){
		
		// Gives null when the file is missing or unreadable, and also when BitmapFactory cannot
		// decode it.
		Bitmap bitmap = null;
		FileInputStream is = null;
		try{
			File myFile = new File(path);
			is = new FileInputStream(myFile);
			
			bitmap = BitmapFactory.decodeStream(is);
	
			is.close();
		}catch(Throwable t){
			t.printStackTrace();
			bitmap = null;
			try{ if( is != null ) is.close(); }catch(Throwable e){ }
		}
		
		return bitmap;
	}

	
	/**
	 * True means no step threw, which still holds when decoding yields null and the view is
	 * cleared.
	 */
	public static boolean setImageViewBitmapFromAssets(Activity activity, String fileName, ImageView image){
		
		boolean ret = false;
		
		try {

			InputStream is = activity.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			image.setImageBitmap(bitmap);

			is.close();
			
			ret = true;
		} catch (Throwable e) {

			e.printStackTrace();
		} 
		
		return ret;
	}
	
	/**
	 * A null or empty folderPath makes fileName the whole path.
	 */
	public static boolean setImageViewBitmapFromFile(String fileName, ImageView image, String folderPath){

		boolean ret = false;

		String path = fileName;
		
		if( folderPath != null && folderPath.length() > 0 ){
			path = folderPath + "/" + fileName;
		}
		
		try {

			File myFile = new File(path);
			FileInputStream is = new FileInputStream(myFile);
			
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			image.setImageBitmap(bitmap);
			
			is.close();
			
			ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		
		return ret;
	}
	
	/**
	 *  Image From Assets
	 */
	public static boolean setViewBackgroundFromAssets(Activity activity, String fileName, View view){
		boolean ret = false;
		try {
			InputStream is = activity.getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// Building the drawable with the activity's resources sets its density for the screen.
			BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bitmap);
			view.setBackgroundDrawable(bd);
			
			is.close();
			
			ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		
		return ret;
	}
	
	/**
	 *  File to View Background
	 */
	public static boolean setViewBackgroundFromFile(Activity activity, String fileName, View view, String folderPath){
		
		String path = fileName;
		
		if( folderPath != null && folderPath.length() > 0 ){
			path = folderPath + "/" + fileName;
		}
		
		boolean ret = false;
		try {

			File myFile = new File(path);
			FileInputStream is = new FileInputStream(myFile);
			
			
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			BitmapDrawable bd = new BitmapDrawable(activity.getResources(), bitmap);
			view.setBackgroundDrawable(bd);

			is.close();
			
			ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		
		return ret;
	}
	
	/**
	 *  File to ImageButton
	 */
	public static boolean setImageButtonImageFromFile(Activity activity, String fileName, ImageButton imageButton, String folderPath){
		
		String path = fileName;
		
		if( folderPath != null && folderPath.length() > 0 ){
			path = folderPath + "/" + fileName;
		}
		
		boolean ret = false;
		try {

			File myFile = new File(path);
			FileInputStream is = new FileInputStream(myFile);
			
			
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			imageButton.setImageBitmap(bitmap);

			is.close();
			
			ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		
		return ret;
		
	}
	
	/**
	 *  URL
	 */
	public static Bitmap downloadImageFromUrl(String imageUrl, String filename, boolean useCache) {
		// from SD cache
		Bitmap b = null;

		// A cached file that fails to decode leaves b null, so the URL is downloaded again over
		// it.
		if( useCache && FileUtil.fileExists(filename) ){
			b = createImageFromFile(filename);
		}

		if( b == null ){

			HttpURLConnection conn = null;
			FileOutputStream out = null;
			try {
				URL myFileUrl = new URL(imageUrl);
				conn = (HttpURLConnection) myFileUrl.openConnection();
				// Only connecting is limited to ten seconds, and disabling HTTP caching leaves the
				// file as the only cache.
				conn.setConnectTimeout(10000);
				conn.setUseCaches(false);
				// A non-200 status writes nothing, so the decode below reads whatever file already
				// exists and otherwise returns null.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// 파일 생성
					File f = new File(filename);
					out = new FileOutputStream(f);

					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[1024];

					int read;

					// Copies the body to the cache file in 1024-byte chunks until read returns -1
					// at end of stream.
					while( (read = is.read(buffer)) > 0 ) {
						out.write(buffer, 0, read);
					}

					out.close();
				}
			} catch(Exception e) {
	        	// b is still null here, so any download error returns null after the finally block
	        	// runs.
	        	return b;
			} finally {
				// Disconnects after every outcome; the stream is closed here too for a failed write.
				try { if( out != null ) out.close(); } catch(IOException e) { }
				if( conn != null ) conn.disconnect();
			}


			// Decodes the saved file rather than the network stream, so the returned image is the
			// cached copy.
			b = createImageFromFile(filename);
		}

		return b;
	}
	
	/**
	 * Fetches and decodes straight from the network with no cache file; a malformed URL or an I/O
	 * error gives null.
	 */
	public static Bitmap loadFromUrl(String bitmapUrlString)
    {
    	URL bitmapURL = null;
		try {
			bitmapURL = new URL(bitmapUrlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
    	
    	Bitmap bitmap = null;
    	try {
    	    InputStream is = bitmapURL.openConnection().getInputStream();
    	    bitmap = BitmapFactory.decodeStream(is);
    	    is.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

    	return bitmap;
    }

	
	/**
	 * Save Bitmap
	 */
	public static boolean saveBitmapToPng(Bitmap bitmap, String path){
		
		
		// path must contain a '/': the part before the last one is created as the folder, e.g.
		// "/sdcard/x/a.png" makes "/sdcard/x"; without a slash, substring(0, -1) throws.
		String folderPath = path.substring(0, path.lastIndexOf('/'));
		
		FileUtil.makeDirectory(folderPath);
		
		File f = new File(path);
				
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			
			return false;
		}
		
		// PNG is lossless, so the quality of 100 is ignored; compress returns false if encoding
		// fails, and a failed close also gives false.
		boolean ret = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		
		try {
			os.close();
		} catch (IOException e) {
			
			e.printStackTrace();
			
			ret = false;
		}
		
		
		return ret;
	}
}
