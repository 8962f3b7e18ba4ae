/*
 * Shows the alerts of the message-compose screen: a menu for deleting an attachment and notices
 * about missing or removed recipients. A factory stores the Type, plus a names string for the
 * types that show names, in the arguments bundle, and onCreateDialog reads them back to build the
 * matching dialog. Actions go to the new-message view reached through BaseApplication rather than
 * to the hosting activity. Every variant can be dismissed by tapping outside it.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;

public class NewMessageAlert extends BIMxDialogFragment {
	
	public interface Listener {
		void onDeleteAttachment();
	}
	
	public enum Type {
		 DeleteAttachment,
		 ContactMissing,
		 AllContactMissing,
		 UserRemoved
	}
	
	public static NewMessageAlert create(Type type) {
		NewMessageAlert fragment = new NewMessageAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * names is one preformatted string that ContactMissing and UserRemoved insert into their
	 * message with String.format.
	 */
	public static NewMessageAlert createWithMissingNames(Type type, String names) {
		NewMessageAlert fragment = new NewMessageAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("names", names);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final Type type = (Type) args.getSerializable("type");
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		switch (type) {
			case DeleteAttachment:
				// Row order matters: the handler treats index 0 as delete, and any other row only
				// closes the menu.
				final String deleteList[] = new String[] {
					getString(R.string.messagecompose_attachment_delete_list0),
					getString(R.string.messagecompose_attachment_delete_list1)
				};
				
				builder.setTitle(R.string.messagecompose_attachment_delete_title);
				builder.setItems(deleteList, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the first row deletes; the dialog is dismissed in either case.
						if (which == 0) {
							BaseApplication.getInstance().getDocumentNavigation().getMessageController().getNewMessageView().deleteAttachment();
						}
						dialog.dismiss();
					    }
					});
				break;
				
			case ContactMissing:
				String names = args.getString("names");
				String formatDesc = getString(R.string.newmessage_contacts_missing_send_msg);
				// With a format such as "Not found: %s" and names "Ann, Bo", the message reads
				// "Not found: Ann, Bo"; a null names value prints as "null".
				String desc = String.format(formatDesc, names);
				
				builder.setTitle(R.string.newmessage_contacts_missing_title);
				builder.setMessage(desc);
				builder.setPositiveButton(R.string.nemmessage_contacts_missing_send_sendanyway, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sending anyway calls the compose view's send method, then closes the
						// dialog.
						BaseApplication.getInstance().getDocumentNavigation().getMessageController().getNewMessageView().sendNewMessage();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.newmessage_contacts_missing_send_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
				
			case AllContactMissing:				
				builder.setTitle(R.string.newmessage_contacts_missing_title);
				builder.setMessage(R.string.newmessage_contacts_missing_send_norecipient_msg);
				builder.setPositiveButton(R.string.newmessage_contacts_missing_send_norecipient_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});				
				break;
				
			case UserRemoved:
				// Reuses the names variable declared in the ContactMissing case, since all cases
				// share one switch scope.
				names = args.getString("names");
				
				builder.setTitle(R.string.newmessage_contacts_missing_title);
				builder.setMessage(String.format(getString(R.string.newmessage_contacts_missing_msg), names));
				builder.setPositiveButton(R.string.newmessage_contacts_missing_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				break;
		}
		
		AlertDialog alert = builder.create();
		// Unlike ModelHandlingAlert, every type here closes on an outside tap.
		alert.setCanceledOnTouchOutside(true);
		
		return alert;
	}
}
