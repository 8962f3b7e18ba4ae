/*
 * Shows a one-item list dialog that lets the user deselect the selected element and passes the tap
 * to a Listener. The dialog kind travels in the arguments bundle under "type" so it survives
 * fragment recreation. The listener is a plain field set only by the deprecated factory. The
 * Type-only factory leaves it null, and then a tap just dismisses the dialog.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;

public class BimElementAlert extends BIMxDialogFragment {

    public enum Type {
        DeselectItem;
    }

    public interface Listener {
        void onItemSelected();
    }

    @Deprecated
    public static BimElementAlert create(Type type, Listener listener) {
        BimElementAlert alert = new BimElementAlert();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        alert.setArguments(args);
        alert.listener = listener;

        return alert;
    }

    public static BimElementAlert create(Type type) {
        BimElementAlert alert = new BimElementAlert();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        alert.setArguments(args);

        return alert;
    }

    //region --Variable Declaration--
    private Listener listener;
    //endregion

    //region --Overriden methods : BIMxDialogFragment--
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both factories set "type", so the key is present on instances built through them.
        Type type = (Type) args.getSerializable("type");

        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (type) {
            case DeselectItem:
                final String[] items = {getString(R.string.selected_element_list_item_deselect)};

                builder.setTitle(R.string.selected_element_delete_dialog_title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check covers instances built by create(Type) or recreated by
                        // the system.
                        if (listener != null)
                            listener.onItemSelected();

                        dialog.dismiss();
                    }
                });
                break;
            // An unhandled type leaves the builder empty and gives a bare dialog.
            default:
        }

		final AlertDialog dialog = builder.create();
        // Tapping outside cancels the dialog without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	//endregion

}
