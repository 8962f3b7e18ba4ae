/*
 * Builds an alert with only an OK button for a project or messaging-server error named by a Type
 * in the arguments bundle. Two types put a server name into their message, which the
 * createWithServerName factory stores; the other types use fixed title and message resources. The
 * dialog closes on OK or on a tap outside it.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;

public class ProjectErrorAlert extends BIMxDialogFragment {

	public static enum Type {
		ServerNotAccessible,
		AuthenticateFailed,
		DeletedOrNoViewAccess,
		ProjectLocked,
		ForceLeave,
		MailboxAccessError
	}

	public static ProjectErrorAlert create(Type type) {
		ProjectErrorAlert fragment = new ProjectErrorAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Needed for ServerNotAccessible and DeletedOrNoViewAccess, whose messages include the server
	 * name; with create the name reads as null.
	 */
	public static ProjectErrorAlert createWithServerName(Type type, String serverName) {
		ProjectErrorAlert fragment = new ProjectErrorAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("serverName", serverName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		Type type = (Type) args.getSerializable("type");
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String desc;
		switch (type) {
			case ServerNotAccessible:
				builder.setTitle(R.string.messagelist_nointernet);
				desc = getString(R.string.messagelist_server_not_accessible);
				String serverName = args.getString("serverName");
				// Turning each @ into s makes a %@ placeholder into %s for String.format, so
				// "Cannot reach %@" becomes "Cannot reach %s" and then "Cannot reach srv1"; any
				// other @ in the text changes too.
				desc = String.format(desc.replace("@", "s"), serverName);
				builder.setMessage(desc);
				break;
			case AuthenticateFailed:
				builder.setTitle(R.string.messagelist_wrong_auth);
				// Title and message use the same string resource.
				builder.setMessage(R.string.messagelist_wrong_auth);
				break;
			case DeletedOrNoViewAccess:
				builder.setTitle(R.string.messagelist_project_no_avalibe);
				desc = getString(R.string.messagelist_project_deteted_or_noaccess);
				serverName = args.getString("serverName");
				// Same conversion as in ServerNotAccessible, applied to the project-unavailable
				// text.
				desc = String.format(desc.replace("@", "s"), serverName);
				builder.setMessage(desc);
				break;
			case ProjectLocked:
				builder.setTitle(R.string.messagelist_project_locked);
				builder.setMessage(R.string.messagelist_projeckt_locked_details);
				break;
			case ForceLeave:
				builder.setTitle(R.string.messagelist_project_forced_leaved);
				builder.setMessage(R.string.messagelist_project_forced_leaved);
				break;
			case MailboxAccessError:
				builder.setTitle(R.string.messagelist_cannot_access_mailbox);
				builder.setMessage(R.string.messagelist_cannot_access_mailbox_details);
				break;
		}
		// A single OK button shared by all types, added after the switch.
		builder.setPositiveButton(R.string.messagelist_alertdialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		return alert;
	}
}
