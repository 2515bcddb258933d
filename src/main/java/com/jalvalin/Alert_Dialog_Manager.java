package com.jalvalin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows the app's simple alerts: titled with the app name, with an OK button.
 */
public class Alert_Dialog_Manager {

	Context context;

	public Alert_Dialog_Manager(Context context) {
		this.context = context;
	}

	/**
	 * Tells the user there is no internet connection.
	 */
	public void showNetAlert() {
		showMessageAlert(context.getResources().getString(R.string.no_connection), true);
	}

	public void showMessageAlert(String message, boolean cancelable) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setCancelable(cancelable);
		alert.setTitle(context.getResources().getString(R.string.app_name));
		alert.setMessage(message);
		alert.setPositiveButton(context.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
	}
}
