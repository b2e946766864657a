/*
 * Shows an error dialog with the given message that outside touches do not close; its OK button
 * closes it and also finishes the calling Activity unless name is exactly "ok".
 */
package com.beltaria.guildlaunchmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ShowDialog {


	public static void showDialog(String msg, final Context context,
			final String name) {

		final AlertDialog dilog = new AlertDialog.Builder(context).create();

		dilog.setTitle("ERROR");
		dilog.setCanceledOnTouchOutside(false);
		dilog.setMessage(msg);
		dilog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dilog.dismiss();

				// In this case context must be an Activity, or the cast throws; a null name throws
				// here as well.
				if (!name.equals("ok")) {
					((Activity) context).finish();
				}
			}
		});
		dilog.show();

	}
}
