/*
 * Sets the text of a view found by id under an activity or a view; that id must name a TextView.
 */
package app.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

public class TextViewUtil
{
	public static void setText(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void setText(View view, int id, String text)
	{
		((TextView) view.findViewById(id)).setText(text);
	}
}
