/*
 * Builds the in-app billing error dialogs, one per Type, each showing a message with an OK button
 * that only dismisses it. BuyProductError has its own message and button label and no title. Every
 * Response type shares the server-error title and OK label and differs only in its message string.
 * The factories store the Type, plus optional model details, in the arguments bundle, and
 * onCreateDialog rebuilds the dialog from the Type.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;

public class IABAlert extends BIMxDialogFragment {

	public enum Type {
		BuyProductError, ResponseUserCanceled, ResponseBillingUnavailable, ResponseItemUnavailable, ResponseDeveloperError, ResponseError, ResponseItemAlreadyOwned, ResponseItemNotOwned;
	}

	public static IABAlert create(Type type) {
		IABAlert alert = new IABAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		alert.setArguments(args);

		return alert;
	}
	
	/**
	 * Stores the model name and the cloud folder ID beside the type, under "modelName" and
	 * "cloudFolderID".
	 */
	public static IABAlert createWithModelNameAndCloudFolderID(Type type, String modelName, int cloudFolderID) {
		IABAlert alert = new IABAlert();
		Bundle args = new Bundle();
		
		args.putSerializable("type", type);
		args.putString("modelName", modelName);
		args.putInt("cloudFolderID", cloudFolderID);
		
		alert.setArguments(args);

		return alert;
	}
	
	/**
	 * Like the factory above, but stores a detail page URL under "detailPageURL" instead of a
	 * folder ID.
	 */
	public static IABAlert createWithModelNameAndDetailPageURL(Type type, String modelName, String detailPageURL) {
		IABAlert alert = new IABAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		args.putString("modelName", modelName);
		args.putString("detailPageURL", detailPageURL);
		alert.setArguments(args);

		return alert;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Every factory sets "type", so for instances they build this cast receives one of the
		// Type constants.
		Type type = (Type) args.getSerializable("type");

		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		switch (type) {
		case BuyProductError:
			builder.setMessage(R.string.iab_buy_product_error_dialog_message);
			builder.setPositiveButton(R.string.iab_buy_product_error_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		// The Response cases below all follow one shape: the shared server-error title and OK
		// button, with a message chosen per case.
		case ResponseUserCanceled:
			builder.setTitle(R.string.iab_server_error);
			builder.setMessage(R.string.iab_response_user_canceled);
			builder.setPositiveButton(R.string.iab_server_error_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case ResponseBillingUnavailable:
			builder.setTitle(R.string.iab_server_error);
			builder.setMessage(R.string.iab_response_billing_unavalible);
			builder.setPositiveButton(R.string.iab_server_error_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case ResponseItemUnavailable:
			builder.setTitle(R.string.iab_server_error);
			builder.setMessage(R.string.iab_response_item_unavalible);
			builder.setPositiveButton(R.string.iab_server_error_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case ResponseDeveloperError:
			builder.setTitle(R.string.iab_server_error);
			builder.setMessage(R.string.iab_response_developer_error);
			builder.setPositiveButton(R.string.iab_server_error_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case ResponseError:
			builder.setTitle(R.string.iab_server_error);
			builder.setMessage(R.string.iab_response_error);
			builder.setPositiveButton(R.string.iab_server_error_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case ResponseItemAlreadyOwned:
			builder.setTitle(R.string.iab_server_error);
			builder.setMessage(R.string.iab_response_item_alredy_owned);
			builder.setPositiveButton(R.string.iab_server_error_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case ResponseItemNotOwned:
			builder.setTitle(R.string.iab_server_error);
			builder.setMessage(R.string.iab_response_item_not_owned);
			builder.setPositiveButton(R.string.iab_server_error_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;

		// An unhandled type yields an empty dialog with no button.
		default:
			break;
		}

		// Unlike the other alerts, this one leaves outside-touch cancelling at the AlertDialog
		// default.
		return builder.create();
	}
}
