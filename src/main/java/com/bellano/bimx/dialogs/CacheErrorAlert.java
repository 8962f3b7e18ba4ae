/*
 * Shows an error dialog whose title and message are chosen by Type, here only the no-network case,
 * with an OK button that only dismisses it.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;

public class CacheErrorAlert extends BIMxDialogFragment {

	public enum Type {
		NoNetwork;
	}

	public static CacheErrorAlert create(Type type) {
		CacheErrorAlert alert = new CacheErrorAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		alert.setArguments(args);

		return alert;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Type type = (Type) args.getSerializable("type");

		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		// An unknown type skips the title and message but still gets the OK button below.
		switch (type) {
		case NoNetwork:
			builder.setTitle(R.string.messagelist_noconnection);
			builder.setMessage(R.string.messagelist_nointernet);
			break;
		default:
			break;
		}
		// Added after the switch so every type gets it.
		builder.setPositiveButton(R.string.messagelist_alertdialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		final AlertDialog dialog = builder.create();

        // Tapping outside also closes the alert.
        dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
