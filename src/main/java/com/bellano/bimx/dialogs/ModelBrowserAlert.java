/*
 * Shows either a two-entry action list for a model or a failed-import notice, selected by a Type
 * in the fragment arguments. For the list, the chosen entry is forwarded with the model name to
 * the host activity when it is a ModelBrowserActivity. Otherwise, the tap only closes the list.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;

public class ModelBrowserAlert extends BIMxDialogFragment {

    public enum Type {
        LongCLick, FailedToImport
    };

    /**
     * Leaves modelName null. Suits FailedToImport, which needs no name.
     */
    public static ModelBrowserAlert create(Type type) {

        ModelBrowserAlert alert = new ModelBrowserAlert();

        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        alert.setArguments(bundle);

        return alert;
    }

    /**
     * Used for LongCLick, whose handlers pass this name to the activity.
     */
    public static ModelBrowserAlert createWithModelName(Type type,
                                                        String modelName) {

        ModelBrowserAlert alert = new ModelBrowserAlert();

        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        bundle.putString("modelName", modelName);
        alert.setArguments(bundle);

        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        Type type = (Type)bundle.getSerializable("type");
        // Read for every type but used only by the LongCLick handlers; it is null when the alert
        // was created without a name.
        final String modelName = bundle.getString("modelName");

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (type) {
            case LongCLick:
                builder.setTitle(R.string.model_detail_dialog_title);
                String[] listAlertItems = new String[]{getString(R.string.model_detail_dialog_update), getString(R.string.model_detail_dialog_delete),};
                builder.setItems(listAlertItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 means update; any other index (here only 1) means delete.
                        // getActivity() is read again at tap time instead of using the captured
                        // activity, and the instanceof check also skips the call when the fragment
                        // is detached and getActivity() returns null.
                        if (which == 0) {
                            if (getActivity() instanceof ModelBrowserActivity) {
                                ((ModelBrowserActivity)getActivity()).onModelDetailUpdateAction(modelName);
                            }
                        } else {
                            if (getActivity() instanceof ModelBrowserActivity) {
                                ((ModelBrowserActivity)getActivity()).onModelDetailDeleteAction(modelName);
                            }
                        }
                    }
                });
                break;
            case FailedToImport:
                builder.setTitle(R.string.modelbrowser_dialog_storage_access_failed_import_title);
                builder.setMessage(getString(R.string.modelbrowser_dialog_storage_access_failed_import_body));
                builder.setPositiveButton(R.string.modelbrowser_dialog_storage_access_failed_import_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
        }

        AlertDialog dialog =  builder.create();
        // Outside taps close either variant without any action.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
