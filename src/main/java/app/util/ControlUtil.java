/*
 * Builds an image-only tab indicator: a wrap-content ImageView showing drawable resource r,
 * returned for the caller to attach.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ControlUtil {

	@SuppressWarnings("deprecation")
	public static View 	getTabIndicator(Context context,int r){
		ImageView wrapper = new ImageView(context);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		wrapper.setLayoutParams(layoutParams);
		
		wrapper.setImageResource( r );
		
		return wrapper;
	}
	

}
