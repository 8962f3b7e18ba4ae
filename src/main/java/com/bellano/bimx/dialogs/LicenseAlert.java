/*
 * Builds a license or share-link alert whose text and buttons depend on a Type and an optional
 * teamwork flag, both passed through the fragment arguments by the create factories.
 * onCreateDialog reads those arguments and picks a title and message for the type. It then picks
 * one of three button sets: join, purchase and cancel in teamwork mode; a single refresh-broadcast
 * button for the share-link types; or purchase and cancel otherwise. The other button actions go
 * to the listener that LicenseManager returns at click time, so a listener must be registered
 * there before the user taps.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;

public class LicenseAlert extends BIMxDialogFragment {

    /**
     * Receives the button taps. The Default methods serve the purchase/cancel pair outside
     * teamwork mode, and the Teamwork methods serve the three teamwork buttons. All of them except
     * onTeamworkPositive get the application context rather than the activity.
     */
    public interface LicenseAlertListener {
        public void onDefaultPositive(DialogInterface dialog, Context context);

        public void onDefaultNegative(DialogInterface dialog, Context context);

        public void onTeamworkPositive(DialogInterface dialog, ViewerActivity activity);

        public void onTeamworkNeutral(DialogInterface dialog, Context context);

        public void onTeamworkNegative(DialogInterface dialog, Context context);
    }

    /**
     * Chooses the title and message in onCreateDialog. The three ShareLink values also switch to
     * the single refresh button when teamwork mode is off.
     */
    public enum Type {
        Bookmarking, ExternalLinkOpening, Printing, Favorite, ShareLinkFullAccess, ShareLinkExpired, ShareLinkInvalidCode, Measure, ExtensionInstall, StartPresentation
    };

    /**
     * The arguments hold only the type, so teamwork reads as false and the model name as null. Use
     * this for types that need neither.
     */
    public static LicenseAlert create(Type type) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        LicenseAlert alert = new LicenseAlert();
        alert.setArguments(bundle);
        return alert;
    }

    /**
     * Use this for ShareLinkFullAccess and ShareLinkExpired, whose message formats the name in.
     * Teamwork stays false, so those types get the share-link button.
     */
    public static LicenseAlert create(Type type, String modelName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        bundle.putString("modelName", modelName);
        LicenseAlert alert = new LicenseAlert();
        alert.setArguments(bundle);
        return alert;
    }

    /**
     * Sets teamwork mode, which replaces the buttons for every type with join, purchase and
     * cancel. No factory sets both this flag and a model name.
     */
    public static LicenseAlert create(Type type, boolean isTeamWork) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        bundle.putBoolean("teamwork", isTeamWork);
        LicenseAlert alert = new LicenseAlert();
        alert.setArguments(bundle);
        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        Type type = (Type)bundle.getSerializable("type");
        // The check is explicit because a null here would otherwise reach the switch below, which
        // throws NullPointerException on a null enum.
        if (type == null) {
            throw new IllegalArgumentException("Dialog type can't be null");
        }

        // getBoolean yields false when the key is absent, which is the case for the first two
        // factories.
        final boolean teamworkMode = bundle.getBoolean("teamwork");
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Stays 0 except in the three ShareLink cases. It is read only by their non-teamwork
        // positive button, so no other type ever passes 0 as a label.
        int buttonLabel = 0;
        switch (type) {
            case Bookmarking:
                builder.setTitle(R.string.model_inapp_purchased_title);
                if (teamworkMode) {
                    builder.setMessage(R.string.dialog_iap_or_join_2d);
                } else {
                builder.setMessage(R.string.model_inapp_purchased_message_favorite);
                }
                break;
            case ExternalLinkOpening:
                builder.setTitle(R.string.model_inapp_purchased_title);
                if (teamworkMode) {
                    builder.setMessage(R.string.dialog_iap_or_join_2d);
                } else {
                builder.setMessage(R.string.dialog_external_link_opening_alert);
                }
                break;
            case Favorite:
                builder.setTitle(R.string.model_inapp_purchased_title);
                if (teamworkMode) {
                    builder.setMessage(R.string.dialog_iap_or_join_2d);
                } else {
                builder.setMessage(R.string.model_inapp_purchased_message);
                }
                break;
            case Printing:
                if (teamworkMode) {
                    builder.setMessage(R.string.dialog_iap_or_join_print);
                } else {
                builder.setMessage(R.string.model_inapp_purchased_message_print);
                }
                break;
            case ShareLinkFullAccess:
                // Declared here and reused by ShareLinkExpired below, because all switch cases
                // share one scope.
                String modelName = bundle.getString("modelName");
                builder.setTitle(R.string.inapp_sharelink_message_full_access_title);
                // Replacing each "@" with "s" turns a "%@" placeholder into "%s" for
                // String.format. For example, "Full access to %@" with the name "Tower" becomes
                // "Full access to Tower". A missing name formats as "null".
                builder.setMessage(String.format(activity.getString(R.string.inapp_sharelink_message_full_access_body).replace("@", "s"), modelName));
                buttonLabel = R.string.inapp_sharelink_message_full_access_button;
                break;
            case ShareLinkExpired:
                modelName = bundle.getString("modelName");
                builder.setTitle(R.string.inapp_sharelink_message_expired_title);
                builder.setMessage(String.format(activity.getString(R.string.inapp_sharelink_message_expired_body).replace("@", "s"), modelName));
                buttonLabel = R.string.inapp_sharelink_message_expired_button;
                break;
            case ShareLinkInvalidCode:
                builder.setTitle(R.string.inapp_sharelink_message_invalid_code_title);
                builder.setMessage(R.string.inapp_sharelink_message_invalid_code_body);
                buttonLabel = R.string.inapp_sharelink_message_invalid_code_button;
                break;
            case Measure:
                builder.setTitle(R.string.model_inapp_purchased_title);
                if (teamworkMode) {
                    builder.setMessage(R.string.dialog_iap_or_join_measure);
                } else {
                builder.setMessage(R.string.model_inapp_purchased_message_measure);
                }
                break;
            case ExtensionInstall:
                builder.setTitle(R.string.model_inapp_purchased_title);
                builder.setMessage(R.string.dialog_extension_install_alert);
                break;
            case StartPresentation:
                builder.setTitle(R.string.model_inapp_purchased_title);
                if (teamworkMode) {
                    builder.setMessage(R.string.dialog_iap_or_join_start_presentation);
                } else {
                builder.setMessage(R.string.model_inapp_purchased_message_start_presentation);
                }
                break;
            default:
                break;
        }
        // Teamwork mode overrides the per-type buttons, including the share-link label chosen
        // above.
        if (teamworkMode){
        builder.setPositiveButton(R.string.joinview_button_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast requires the host to be a ViewerActivity; any other host throws
                // ClassCastException on tap. The listener is looked up when the button is clicked,
                // not when the dialog is built.
                LicenseManager.getInstance().getLicenseAlertListener().onTeamworkPositive(dialog, (ViewerActivity)activity);

            }
        });

                builder.setNeutralButton(R.string.inapp_teamwork_license_missing_purchanse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LicenseManager.getInstance().getLicenseAlertListener().onTeamworkNeutral(dialog, activity.getApplicationContext());
                    }
                });
        builder.setNegativeButton(R.string.model_inapp_purchased_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LicenseManager.getInstance().getLicenseAlertListener().onTeamworkNegative(dialog, activity.getApplicationContext());
            }
        });
        } else {

            // Share-link alerts end with a refresh broadcast instead of consulting the listener.
            if (type == Type.ShareLinkFullAccess || type == Type.ShareLinkExpired || type == Type.ShareLinkInvalidCode) {
                builder.setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Receivers registered for the action "REFRESH" get this intent with
                        // CAN_REFRESH set to true, sent after the dialog is dismissed.
                        Intent intentRefresh = new Intent("REFRESH");
                        intentRefresh.putExtra("CAN_REFRESH", true);
                        activity.sendBroadcast(intentRefresh);
                    }
                });
            } else {
                builder.setPositiveButton(R.string.inapp_teamwork_license_missing_purchanse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LicenseManager.getInstance().getLicenseAlertListener().onDefaultPositive(dialog, activity.getApplicationContext());
                    }
                });

                builder.setNegativeButton(R.string.model_inapp_purchased_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LicenseManager.getInstance().getLicenseAlertListener().onDefaultNegative(dialog, activity.getApplicationContext());
                    }
                });
            }
        }

        AlertDialog dialog =  builder.create();
        // A tap outside dismisses the alert without calling any button handler or listener method.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

}
