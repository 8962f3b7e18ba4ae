/*
 * Builds confirmation dialogs for deleting bookmarks. Clearing all history or all favourites uses
 * confirm and cancel buttons, and removing one history or favourite entry at a stored index uses a
 * one-item list. The Type and, for single deletes, the index go into the arguments bundle and are
 * read back in onCreateDialog. Each action reaches the host only when it is a ViewerActivity; with
 * any other host the tap just dismisses the dialog.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;

public class BookmarkAlert extends BIMxDialogFragment {

	public enum Type {
		DeleteAllHistory, DeleteAllFavorite, DeleteHistory, DeleteFavorite;
	}

	public static BookmarkAlert create(Type type) {
		BookmarkAlert alert = new BookmarkAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		alert.setArguments(args);

		return alert;
	}

	/**
	 * Meant for DeleteHistory and DeleteFavorite, whose onCreateDialog reads "index". create(Type)
	 * leaves the key unset, and getInt then returns 0.
	 */
	public static BookmarkAlert createWithIndex(Type type, int index) {
		BookmarkAlert alert = new BookmarkAlert();
		Bundle args = new Bundle();
		args.putSerializable("type", type);
		// The int is autoboxed to an Integer, which getInt reads back as an int.
		args.putSerializable("index", index);
		alert.setArguments(args);

		return alert;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		Type type = (Type) args.getSerializable("type");

		// The bulk-delete handlers use this activity, captured when the dialog is built. The
		// single-item handlers look up getActivity() again at click time.
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		switch (type) {
		case DeleteAllHistory:
			builder.setTitle(R.string.bookmark_delete_all_title);
			builder.setPositiveButton(R.string.bookmark_manager_favorite_delete_all,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (activity instanceof ViewerActivity) {
								((ViewerActivity) activity).deleteAllHistory();
							}

							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.bookmark_manager_favorite_delete_all_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			break;
		case DeleteAllFavorite:
			builder.setTitle(R.string.bookmark_delete_all_title);
			builder.setPositiveButton(R.string.bookmark_manager_favorite_delete_all,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (activity instanceof ViewerActivity) {
								((ViewerActivity) activity).deleteAllFavorite();
							}

							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.bookmark_manager_favorite_delete_all_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});

			break;
		case DeleteHistory:
			// Index of the history entry handed to removeHistoryItem. The list's own which
			// argument is not used because the list has only one item.
			final int index = args.getInt("index");
			final String i[] = {getString(R.string.bookmark_list_preview_delete_text)};
			builder.setTitle(R.string.model_activity_context_menu_title);
			builder.setItems(i, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() instanceof ViewerActivity) {
						((ViewerActivity) getActivity()).removeHistoryItem(index);
					}

					dialog.dismiss();
				}
			});
			break;
		case DeleteFavorite:
			// Same scheme as the history case, with the index going to removeFavoriteItem.
			final int favoriteIndex = args.getInt("index");
			final String item[] = {getString(R.string.bookmark_list_preview_delete_text)};
			builder.setTitle(R.string.model_activity_context_menu_title);
			builder.setItems(item, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (getActivity() instanceof ViewerActivity) {
						((ViewerActivity) getActivity()).removeFavoriteItem(favoriteIndex);
					}

					dialog.dismiss();
				}
			});
		default:
			break;
		}

		final AlertDialog dialog = builder.create();

        // Tapping outside cancels without running any delete.
        dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
}
