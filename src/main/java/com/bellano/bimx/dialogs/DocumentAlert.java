/*
 * Asks whether to update documents that have updates and shows their count in the message. The
 * count goes into the arguments bundle beside the Type. Confirming hands the dialog to the host
 * when it is a ViewerActivity; declining, or confirming with any other host, dismisses it here.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;

public class DocumentAlert extends BIMxDialogFragment {

	public enum Type {
		UpdateAvailable;
	}

	public static DocumentAlert create(Type type) {
		DocumentAlert alert = new DocumentAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		alert.setArguments(args);

		return alert;
	}

	/**
	 * Use this factory for UpdateAvailable so the message gets a real count, because create(Type)
	 * leaves the count out.
	 */
	public static DocumentAlert createWithDocumentCount(Type type, int documentCount) {
		DocumentAlert alert = new DocumentAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putInt("documentCount", documentCount);
		alert.setArguments(args);

		return alert;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Type type = (Type) args.getSerializable("type");

		// Assigned once in each switch branch, this flag then decides whether an outside tap may
		// cancel the dialog.
		final boolean cancel;

		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		switch (type) {
		case UpdateAvailable:
			cancel = true;
			// -1 is the fallback when the key is absent, which is the case for a dialog built with
			// create(Type).
			final int documentCount = args.getInt("documentCount", -1);

			builder.setTitle(R.string.hdbrowser_activity_start_update_dialog_title);
			// The resource string is a format pattern that takes the count as its argument.
			builder.setMessage(String.format(getString(R.string.hdbrowser_activity_start_update_dialog_message),
					documentCount));
			builder.setPositiveButton(R.string.hdbrowser_activity_start_update_dialog_pozitive,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (activity instanceof ViewerActivity) {
								((ViewerActivity) activity).updateAvailableDocuments(dialog);
							}
							else {
								dialog.dismiss();
							}
						}

					});
			builder.setNegativeButton(R.string.hdbrowser_activity_start_update_dialog_negative,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		default:
			// Any other type builds an empty dialog that outside taps cannot cancel.
			cancel = false;
			break;
		}

		final AlertDialog dialog = builder.create();

		dialog.setCanceledOnTouchOutside(cancel);
		return dialog;
	}
}
