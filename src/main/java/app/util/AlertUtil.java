/*
 * Shows a modal dialog with one OK button; the three-argument form passes a null listener, so
 * tapping OK only closes the dialog.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertUtil
{
	public static void showAlertOK(Context context, String title, String message)
	{
		showAlertOK(context, title, message, null);
	}

	public static void showAlertOK(Context context, String title, String message, DialogInterface.OnClickListener onClick)
	{
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.show();
	}
}
