/*
 * Shows login and project alerts chosen by a Type stored in the fragment arguments, optionally
 * with a server name or a model ID and name. onCreateDialog builds the title, message and buttons
 * for each type in one switch. Most buttons only dismiss. LeaveProject and SelfSignedCertAlert
 * report the choice back to the host activity when it implements LoginAlertListener or extends
 * BaseActivity. Only the self-signed certificate alert ignores taps outside it.
 */
package com.bellano.bimx.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.R;

public class LoginAlert extends BIMxDialogFragment {
    /**
     * The host activity implements this to act once the user confirms leaving. The modelID comes
     * from the arguments set by createWithModelIDAndName.
     */
    public interface LoginAlertListener {
        public void onLeaveProjectAlertPositive(DialogInterface dialog, int modelID);
    }

    public enum Type {
        NetworkError, LicenseError, ProjectNotFound, TeamworkLicenseError, LeaveProject, SelfSignedCertAlert
    };

    /**
     * Enough for NetworkError, LicenseError and TeamworkLicenseError, which read no extra
     * arguments.
     */
    public static LoginAlert create(Type type) {

        LoginAlert alert = new LoginAlert();

        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        alert.setArguments(bundle);

        return alert;
    }

    /**
     * The name feeds ProjectNotFound and SelfSignedCertAlert, which both read the same
     * "serverName" key.
     */
    public static LoginAlert createWithServerName(Type type, String serverName) {

        LoginAlert alert = new LoginAlert();

        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        bundle.putString("serverName", serverName);
        alert.setArguments(bundle);

        return alert;
    }

    /**
     * Used for LeaveProject. Without these keys, getInt gives 0 and the name formats as "null".
     */
    public static LoginAlert createWithModelIDAndName(Type type,
                                                      int modelId,
                                                      String modelName) {

        LoginAlert alert = new LoginAlert();

        Bundle bundle = new Bundle();
        bundle.putSerializable("type", type);
        bundle.putInt("modelID", modelId);
        bundle.putString("modelName", modelName);
        alert.setArguments(bundle);

        return alert;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // An absent type makes the switch below throw NullPointerException, as switching on a null
        // enum does.
        Type type = (Type)bundle.getSerializable("type");

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Only SelfSignedCertAlert sets this to false.
        boolean canceledOnTouch = true;

        switch (type) {
            case NetworkError:
                builder.setTitle(R.string.message_login_error_alert_title);
                builder.setMessage(R.string.message_login_error_alert_networkerror);
                builder.setPositiveButton(R.string.message_login_error_alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
                });
                break;
            case LicenseError:
                builder.setTitle(R.string.message_login_error_alert_title);
                builder.setMessage(R.string.message_login_error_alert_licenceerror);
                builder.setPositiveButton(R.string.message_login_error_alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case ProjectNotFound:
                builder.setTitle(R.string.message_login_error_alert_title);
                String serverName = bundle.getString("serverName");
                // Each "@" becomes "s", so a "%@" slot turns into "%s" and receives the server
                // name. A missing name prints as "null".
                builder.setMessage(String.format((getString(R.string.message_login_error_alert_projnotfound).replace("@", "s")), serverName));
                builder.setPositiveButton(R.string.message_login_error_alert_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case TeamworkLicenseError:
                builder.setTitle(R.string.inapp_teamwork_license_missing_title);
                builder.setMessage(R.string.inapp_teamwork_license_missing);
                builder.setPositiveButton(R.string.inapp_teamwork_license_missing_purchanse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.inapp_teamwork_license_missing_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case LeaveProject:
                // Declared final so the positive button's listener can capture it for the
                // callback.
                final int modelID = bundle.getInt("modelID");
                builder.setTitle(R.string.leaveproject_anyway_alert_title);
                String message = getString(R.string.leaveproject_anyway_alert_message);
                String modelName = bundle.getString("modelName");
                builder.setMessage(String.format(message.replace("@", "s"), modelName));
                builder.setPositiveButton(R.string.leaveproject_anyway_alert_neg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback fires only when the activity implements the listener.
                        // Either way, the dialog is dismissed afterwards.
                        if (activity instanceof LoginAlertListener) {
                            ((LoginAlertListener)activity).onLeaveProjectAlertPositive(dialog, modelID);
                        }

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.leaveproject_anyway_alert_poz, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;

            case SelfSignedCertAlert:
                builder.setTitle(R.string.sscert_alert_title);
                final String msg = getString(R.string.sscert_alert_message);
                String serverURL = bundle.getString("serverName");
                // Null is replaced with "" so replaceAll always gets a replacement string and the
                // placeholder simply disappears.
                if (serverURL == null)
               	   serverURL = "";
                // Substitutes every "%@" occurrence with the URL directly, without going through
                // String.format as the other cases do.
                builder.setMessage(msg.replaceAll("%@", serverURL));
                builder.setPositiveButton(getResources().getString(R.string.modelbrowser_dialog_password_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismisses first, then tells a BaseActivity host that the certificate was
                        // accepted; the cancel button below passes false instead.
                        dialog.dismiss();
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity)activity).onSelfSignedCertificateAlertEnded(true);
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.modelbrowser_dialog_password_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity)activity).onSelfSignedCertificateAlertEnded(false);
                        }
                    }
                });
                // Keeps the dialog open on outside taps, so a tap outside cannot close it without
                // a choice being reported.
                canceledOnTouch = false;
                break;
            default:
                break;
        }

        AlertDialog dialog =  builder.create();
        dialog.setCanceledOnTouchOutside(canceledOnTouch);
        return dialog;
    }
}
