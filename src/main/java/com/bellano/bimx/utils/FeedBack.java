/*
 * Opens a mail chooser with a feedback message that is pre-addressed from string resources. The
 * body holds the feedback text plus the OS version, device name, app version and the getFlurryID
 * value, and a folder and project section when one is given.
 */
package com.bellano.bimx.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;

public class FeedBack
{
    static public void feedBack( Context context )
    {
        // Passing 0 and null leaves out the folder section.
        feedBack( context, 0, null );
    }

    static public void feedBack( Context context, int cloudFolderID, String projectName )
    {
        Intent feedbackIntent = new Intent( Intent.ACTION_SEND );
        feedbackIntent.setType( "message/rfc822" );
        feedbackIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { context
                .getString( R.string.modelbrowser_feedback_email ) } );
        feedbackIntent.putExtra( Intent.EXTRA_SUBJECT,
                context.getString( R.string.modelbrowser_feedback_subject ) );
        String feedbackText = "";

        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

        // This value is used only if the package lookup fails.
        String appVersionName = "0.8";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            appVersionName = pInfo.versionName;
        } catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }

        String androidVersion = String.format( context.getString( R.string.mail_osversion ),
            Build.VERSION.RELEASE, Integer.toString( Build.VERSION.SDK_INT ) );
        deviceName = String.format( context.getString( R.string.mail_device ), deviceName );
        // When the app is purchased, " Legacy" is added to the version before it is formatted.
        appVersionName = BaseApplication.getInstance().isPurchased() ? appVersionName + " Legacy"
                : appVersionName;
        appVersionName = String.format( context.getString( R.string.mail_appversion ), appVersionName );
        String flurryID = String.format( context.getString( R.string.mail_flurry_id ), BaseApplication.getInstance()
                .getFlurryID() );
        feedbackText = context.getString( R.string.modelbrowser_feedback_text );
        // Both a positive ID and a project name are needed. For example, ID 42 and "Tower" add
        // "Tower", a blank line, "cloudFolderID: 42" and a dashed line.
        if( cloudFolderID > 0 && projectName != null ) {
            String cloudFolderText = String.format( "%s\n\ncloudFolderID: %d\n----------\n", projectName,
                    cloudFolderID );
            feedbackText += cloudFolderText;

        }
        // Each formatted resource is concatenated straight onto the next, so any line breaks must
        // come from the resource strings.
        String body = feedbackText + androidVersion + deviceName + appVersionName + flurryID;
        feedbackIntent.putExtra( Intent.EXTRA_TEXT, body );

        try {
            context.startActivity( Intent.createChooser( feedbackIntent,
                    context.getString( R.string.modelbrowser_feedback_send_mail ) ) );
        } catch ( ActivityNotFoundException ex ) {
            // If no activity can handle the chooser, a short toast is shown instead of crashing.
            Toast.makeText( context.getApplicationContext(),
                    context.getString( R.string.modelbrowser_feedback_no_mail_client ), Toast.LENGTH_SHORT ).show();
        }
    }
}
