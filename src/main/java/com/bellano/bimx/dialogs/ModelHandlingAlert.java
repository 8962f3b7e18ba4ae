/*
 * Builds the alert dialog for one of a fixed set of model download, update, storage and
 * context-menu situations. A static factory stores the situation's Type and any data it needs in
 * the fragment's arguments bundle. onCreateDialog later reads them back by the same keys to choose
 * the title, message, buttons and click handlers. Button handlers act in one of three ways: they
 * delete a model through ModelManager, broadcast a password reply to the app's own package, or
 * forward a chosen menu entry to ModelBrowserActivity. The keys a factory writes must match the
 * ones read for that Type, because a missing int reads as 0 and a missing string as null.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelmanager.ModelManager;

import java.util.ArrayList;

public class ModelHandlingAlert extends BIMxDialogFragment {
		
	/**
	 * Each constant selects exactly one case in onCreateDialog, and every constant has a case
	 * there.
	 */
	public static enum Type {
		NewModelArrived,
		NoInternetConnection,
		FileCorrupted,
		DownloadDiskFull,
		DownloadCommunicationError,
		UpdateCommunicationError,
		DownloadGetPassword,
		UpdateDiskFull,
		UnpackDiskFull,
		WrongFormatVersion,
		ContextMenu
	}
	
	/**
	 * Carries only the type, which suits cases that read nothing else, such as WrongFormatVersion
	 * and NewModelArrived; NoInternetConnection created this way shows an empty model name.
	 */
	public static ModelHandlingAlert create(Type type) {
		ModelHandlingAlert fragment = new ModelHandlingAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		fragment.setArguments(args);
		return fragment;		
	}
	
	/**
	 * For types whose message names a model; onCreateDialog substitutes the name for the literal
	 * %@ token.
	 */
	public static ModelHandlingAlert createWithModelName(Type type, String modelName) {
		ModelHandlingAlert fragment = new ModelHandlingAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("modelName", modelName);
		fragment.setArguments(args);
		return fragment;		
	}
	
	/**
	 * Packs everything the DownloadGetPassword case reads: the broadcast action, the resultID
	 * echoed back in the reply, and the caller-supplied title, message and button labels.
	 */
	public static ModelHandlingAlert createWithActionAndResultIDAndAuthLabels(Type type, final String action, final int resultID, String title, String message, String cancelString, String continueString) {
		ModelHandlingAlert fragment = new ModelHandlingAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("action", action);
		args.putInt("resultID", resultID);
		args.putString("title", title);
		args.putString("message", message);
		args.putString("cancelLabel", cancelString);
		args.putString("continueLabel", continueString);
		fragment.setArguments(args);
		return fragment;		
	}
	
	/**
	 * Stores a broadcast action and resultID together with a model name, under the same keys the
	 * other factories use.
	 */
	public static ModelHandlingAlert createWithActionAndResultIDAndModelName(Type type, final String action, final int resultID, String modelName) {
		ModelHandlingAlert fragment = new ModelHandlingAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("action", action);
		args.putInt("resultID", resultID);
		args.putString("modelName", modelName);
		fragment.setArguments(args);		
		return fragment;
	}
	
	/**
	 * The modelID is what the disk-full and corrupted-file cases pass to ModelManager when the
	 * user confirms deletion.
	 */
	public static ModelHandlingAlert createWithModelID(Type type, int modelID) {
		ModelHandlingAlert fragment = new ModelHandlingAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putInt("modelID", modelID);
		fragment.setArguments(args);		
		return fragment;		
	}
	
	/**
	 * The list is stored as a Serializable, and its order fixes the row indexes that the
	 * ContextMenu click handler maps back to entries.
	 */
	public static ModelHandlingAlert createWithActions(Type type, ArrayList<String> actions) {
		ModelHandlingAlert fragment = new ModelHandlingAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putSerializable("actions", actions);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		Type type = (Type) args.getSerializable("type");
		final Activity activity = getActivity();
		// Only NewModelArrived and ContextMenu set this to true; every other alert stays open when
		// the user taps outside it.
		boolean cancelable = false;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		switch (type) {
			case WrongFormatVersion: 
				builder.setTitle(R.string.modelbrowser_dialog_format_version_error_title);
				builder.setPositiveButton(R.string.modelbrowser_dialog_format_version_error_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {dialog.dismiss(); }
				});			
				break;
			case NoInternetConnection:
				builder.setTitle(R.string.modelbrowser_dialog_no_internet_title);
				String modelName = args.getString("modelName");
				// This is a literal replace, not a format call: with modelName "Site A", a text
				// "Could not get %@" becomes "Could not get Site A", and a null name leaves an
				// empty gap.
				builder.setMessage(getString(R.string.modelbrowser_dialog_com_error_message_download).replace("%@", modelName != null ? modelName : ""));
				builder.setPositiveButton(R.string.modelbrowser_dialog_format_version_error_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {dialog.dismiss(); }
				});			
				break;
			case DownloadGetPassword:
				final String title = args.getString("title");
				final String message = args.getString("message");
				
				final String cancelLabel = args.getString("cancelLabel");
				final String continueLabel = args.getString("continueLabel");
				builder.setTitle(title);
				builder.setMessage(message);
				
				final EditText input = new EditText(activity);
				// Masks the typed characters as a password.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				builder.setView(input);
				
				final String action = args.getString("action");
				final int resultID = args.getInt("resultID");
				
				builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Intent intent = new Intent(action);
						// Restricting the broadcast to this app's package keeps the reply, which
						// carries the password on the other button, inside the app.
						intent.setPackage(activity.getPackageName());
						intent.putExtra("resultID", resultID);
						// Receivers tell the two outcomes apart by resultType and match the reply
						// to their request by resultID.
						intent.putExtra("resultType", "withoutPassword");
						activity.sendBroadcast(intent);
					}
				});
				builder.setPositiveButton(continueLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The typed text is read before dismissing and sent under the result
						// extra.
						String inputPwd = input.getText().toString();
						dialog.dismiss();
						Intent intent = new Intent(action);
						intent.setPackage(activity.getPackageName());
						intent.putExtra("resultID", resultID);
						intent.putExtra("resultType", "password");
						intent.putExtra("result", inputPwd);
						activity.sendBroadcast(intent);
					}
				});
				break;
			case DownloadCommunicationError:
			case UpdateCommunicationError:
				// Both communication errors share one case; the flag only switches between the
				// update and download title and message resources.
				boolean isUpdate = (type == Type.UpdateCommunicationError);
				builder.setTitle(isUpdate ? R.string.modelbrowser_dialog_com_error_title_update : R.string.modelbrowser_dialog_com_error_title_download);
				modelName = args.getString("modelName");
				builder.setMessage(getString(isUpdate ? R.string.modelbrowser_dialog_com_error_message_update : R.string.modelbrowser_dialog_com_error_message_download).replace("%@", modelName != null ? modelName : ""));
				// An AlertDialog button closes the dialog on its own after its handler runs, so an
				// empty listener simply dismisses it.
				builder.setPositiveButton(R.string.modelbrowser_dialog_alert_conn_error_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				break;
			case DownloadDiskFull:
				// Each case uses a differently named final local because all case labels share one
				// switch scope and the anonymous listener needs a final value.
				final int modelID = args.getInt("modelID");
				builder.setTitle(R.string.modelbrowser_dialog_alert_disk_full_title);
				builder.setMessage(R.string.modelbrowser_dialog_alert_disk_full_message);
				builder.setNegativeButton(R.string.modelbrowser_dialog_alert_disk_full_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				builder.setPositiveButton(R.string.modelbrowser_dialog_alert_disk_full_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Confirming frees space by deleting the model whose ID the factory
						// stored.
						ModelManager.Get().DeleteModel(modelID);
					}
				});
				break;
			case FileCorrupted:
				final int modelID2 = args.getInt("modelID");
				builder.setTitle(R.string.modelbrowser_dialog_file_corrupted_title);
				builder.setMessage(R.string.modelbrowser_dialog_file_corrupted_message);
				builder.setNegativeButton(R.string.modelbrowser_dialog_file_corrupted_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				builder.setPositiveButton(R.string.modelbrowser_dialog_file_corrupted_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ModelManager.Get().DeleteModel(modelID2);
					}
				});
				break;		
			case UpdateDiskFull:
				final int modelID3 = args.getInt("modelID");
				builder.setTitle(R.string.modelbrowser_dialog_update_outofspace_title);
				builder.setMessage(R.string.modelbrowser_dialog_update_outofspace_message);
				builder.setNegativeButton(R.string.modelbrowser_dialog_update_outofspace_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				builder.setPositiveButton(R.string.modelbrowser_dialog_update_outofspace_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ModelManager.Get().DeleteModel(modelID3);
					}
				});
				break;
			case UnpackDiskFull:
				final int modelID4 = args.getInt("modelID");
				builder.setTitle(R.string.modelbrowser_dialog_unpack_outofspace_title);
				builder.setMessage(R.string.modelbrowser_dialog_unpack_outofspace_message);
				// There is no cancel choice here: the only button deletes the model.
				builder.setPositiveButton(R.string.modelbrowser_dialog_unpack_outofspace_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ModelManager.Get().DeleteModel(modelID4);
					}
				});
				break;
			case NewModelArrived:
				builder.setTitle(R.string.new_model_arrived_title);
				builder.setMessage(R.string.new_model_arrived_message);			
				builder.setPositiveButton(R.string.model_activity_error_dialogs_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {dialog.dismiss(); }
				});
				cancelable = true;
				break;
			case ContextMenu:
				// The list comes back from the bundle as the ArrayList that createWithActions
				// stored.
				final ArrayList<String> actions = (ArrayList<String>) args.getSerializable("actions");
				builder.setTitle(R.string.model_activity_context_menu_title);				
				builder.setItems(actions.toArray(new String[(actions.size())]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row index, so tapping the second row sends
						// actions.get(1); under any other host activity the tap only closes the
						// menu.
						if(activity instanceof ModelBrowserActivity)
							((ModelBrowserActivity) activity).modelCellAction(actions.get(which));
						dialog.dismiss();
				    }
				});
				cancelable = true;
				break;
		}		
		AlertDialog alert = builder.create();
		// Applies the flag chosen in the switch; only taps outside the dialog are affected.
		alert.setCanceledOnTouchOutside(cancelable);
		
		return alert;
	}

}
