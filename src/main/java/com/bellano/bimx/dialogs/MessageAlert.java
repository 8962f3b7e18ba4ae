/*
 * Confirms message, conversation and attachment deletion, or reports a missing item, with the
 * variant taken from a Type in the fragment arguments. The two delete variants rely on a
 * MessageAdapter and a Message placed into fields by the deprecated factory, because neither is
 * stored in the arguments. In those lists, the first entry calls the adapter and any entry closes
 * the dialog. The attachment variant calls back into a ViewerActivity host. The fragment removes
 * itself whenever its state is saved, so it is removed rather than restored later with those
 * fields empty.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.messaging.ui.MessageAdapter;
import com.bellano.bimx.hm.teamworkclient.Message;

public class MessageAlert extends BIMxDialogFragment {
    /**
     * The target of the delete variants. Only the deprecated factory sets it, and it does not
     * survive recreation because it is not in the arguments.
     */
    private Message message;

    public enum Type {
        DeleteMessage, DeleteConversation, MissingItem, DeleteAttachment
    };

    /**
     * Leaves message and messageAdapter null, so use this only for MissingItem and
     * DeleteAttachment.
     */
    public static MessageAlert create(Type type) {
        MessageAlert alert = new MessageAlert();

        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        alert.setArguments(bundle);

        return alert;
    }

    /**
     * Required for DeleteMessage and DeleteConversation, whose item handlers call the adapter
     * directly.
     */
    @Deprecated
    public static MessageAlert create(Type type, MessageAdapter messageAdapter, Message messageToDelete) {

        MessageAlert alert = new MessageAlert();

        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        alert.setArguments(bundle);

        alert.messageAdapter = messageAdapter;
        alert.message = messageToDelete;

        return alert;
    }

    private MessageAdapter messageAdapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        Type type = (Type)bundle.getSerializable("type");

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (type) {
            case DeleteMessage:
                builder.setTitle(R.string.message_item_delete_mess_title);
                String[] listAlertItems = new String[]{getString(R.string.message_item_delete_list0), getString(R.string.message_item_delete_list1)};

                builder.setItems(listAlertItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first listed entry and triggers the delete; index 1 only
                        // closes the dialog.
                        if (which == 0) {
                            messageAdapter.deleteMessage(message);
                        }

                        dialog.dismiss();
                    }
                });
                break;
            case DeleteConversation:
                builder.setTitle(R.string.message_item_delete_conv_title);
                String[] listAlertItems1 = new String[]{getString(R.string.message_item_delete_list0), getString(R.string.message_item_delete_list1)};
                builder.setItems(listAlertItems1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            messageAdapter.deleteConversation(message);
                        }
                        dialog.dismiss();
                    }
                });
                break;
            case MissingItem:
                builder.setTitle(R.string.messageitem_open_missing_title);
                builder.setMessage(R.string.messageitem_open_missing_message);
                builder.setPositiveButton(R.string.messageitem_open_missing_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case DeleteAttachment:
                builder.setTitle(R.string.message_remove_attachment_title);
                // Does nothing itself; the dialog still closes after the tap, as AlertDialog
                // buttons dismiss by default.
                builder.setNegativeButton(R.string.message_remove_attachment_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                builder.setPositiveButton(R.string.message_remove_attachment_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Only a ViewerActivity host has its attachment removed; other hosts just
                        // see the dialog close.
                        if (activity instanceof ViewerActivity) {
                            ((ViewerActivity)activity).removeAttachmentFromNewMessage();
                        }
                    }
                });
                break;
        }

        AlertDialog dialog =  builder.create();
        // Outside taps are ignored for every variant, so the user must choose through the items or
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Activity activity = getActivity();
        // Removes this fragment in a new transaction. commitAllowingStateLoss is needed because
        // state is already being saved at this point, and a plain commit would throw
        // IllegalStateException.
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.remove(this);
        ft.commitAllowingStateLoss();
    }
}
