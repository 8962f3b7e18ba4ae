/*
 * Reports why a request to show a model element could not be carried out, choosing the title and
 * message from the ShowElemError stored in the arguments bundle. Every variant gets an OK button
 * that only closes the dialog. TargetLayoutMissing and TargetElemMissingCopyGUIDs also get a copy
 * button, which puts the GUID string stored by createMissingOrInvalidGUIDs on the system
 * clipboard.
 */
package com.bellano.bimx.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.bellano.bimx.R;

public class OpenInShowElemAlert extends BIMxDialogFragment {
	
	public static enum ShowElemError {
		MalformedURL,
		NotSupportedState,
		HypermodelMissing,
		TargetElemMissing,
		TargetLayoutMissing,
		TargetElemMissingCopyGUIDs
	}
		
	public static OpenInShowElemAlert create(ShowElemError type) {
		OpenInShowElemAlert fragment = new OpenInShowElemAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);		
		fragment.setArguments(args);
		return fragment;		
	}
	
	/**
	 * Use this factory for the two types that show the copy button, since only it stores the GUIDs
	 * that button copies.
	 */
	public static OpenInShowElemAlert createMissingOrInvalidGUIDs(ShowElemError type, String missingOrInvalidGUIDs) {
		OpenInShowElemAlert fragment = new OpenInShowElemAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("missingOrInvalidGUIDs", missingOrInvalidGUIDs);		
		fragment.setArguments(args);
		return fragment;		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		final Bundle args = getArguments();
		
		ShowElemError type = (ShowElemError) args.getSerializable("type");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		switch (type) {
		
		case MalformedURL:
			builder.setTitle(R.string.show_elem_malformed_url_title);
			builder.setMessage(R.string.show_elem_malformed_url_msg);
			break;
			
		case NotSupportedState:
			builder.setTitle(R.string.show_elem_not_supported_state_title);
			builder.setMessage(R.string.show_elem_not_supported_state_msg);
			break;
			
		case HypermodelMissing:
			builder.setTitle(R.string.show_elem_hm_missing_title);
			builder.setMessage(R.string.show_elem_hm_missing_msg);
			break;
			
		case TargetElemMissing:
		case TargetElemMissingCopyGUIDs:
			// The two element-missing types share one case and differ only in their strings; the
			// copy variant also gets the copy button added below.
			if (type == ShowElemError.TargetElemMissingCopyGUIDs) {
				builder.setTitle(R.string.show_elem_target_layout_missing_title);
				builder.setMessage(R.string.show_elem_target_elem_missing_with_copy_msg);
			}
			else {
				builder.setTitle(R.string.show_elem_target_elem_missing_title);
				builder.setMessage(R.string.show_elem_target_elem_missing_msg);
			}
			break;
			
		case TargetLayoutMissing:
			builder.setTitle(R.string.show_elem_target_layout_missing_title);
			builder.setMessage(R.string.show_elem_target_layout_missing_msg);
			break;
			
		}
		
		// Added after the switch so that every type shares the same OK button, which relies on the
		// dialog's automatic dismissal.
		builder.setPositiveButton(R.string.model_activity_error_dialogs_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		
		
		// Only these two types offer copying.
		if (type == ShowElemError.TargetLayoutMissing || type == ShowElemError.TargetElemMissingCopyGUIDs)
			builder.setNeutralButton(R.string.textlinkpopupbutton_copy, new DialogInterface.OnClickListener() {
				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int id) {
					// Read at the moment of the tap; the value is null when the factory did not
					// store the key.
					String missingOrInvalidGUIDs = getArguments().getString("missingOrInvalidGUIDs");
					ClipboardManager clipboard = (ClipboardManager) builder.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					// Below API level 11 the plain setText call is used; from 11 on, the text is
					// wrapped in a ClipData with a descriptive label.
					if (Build.VERSION.SDK_INT < 11) {
						clipboard.setText(missingOrInvalidGUIDs);
					}
					else {
						ClipData clip = ClipData.newPlainText("Missing or invalid GUIDs", missingOrInvalidGUIDs);
						clipboard.setPrimaryClip(clip);
					}
				}
			});
		
		return builder.create();
	}

}
