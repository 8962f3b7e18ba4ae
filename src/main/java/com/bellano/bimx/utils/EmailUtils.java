/*
 * Finds the installed apps that can send e-mail, by resolving a mailto: SENDTO intent.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class EmailUtils
{
    public final static String LOG_TAG = "EmailUtils";

    /**
     * Returns true when at least one handler resolved.
     */
    public static boolean canSendMail( Context context )
    {
        return !getEmailAppList( context ).isEmpty();
    }

    public static List<ResolveInfo> getEmailAppList( Context context )
    {

        List<ResolveInfo> emailAppList = new ArrayList<ResolveInfo>();

        // SENDTO with a bare "mailto:" URI matches mail clients rather than every app that can
        // share text.
        Intent sendIntent = new Intent( Intent.ACTION_SENDTO );
        // Data must only contain "mailto:"; only e-mail apps will "know" this
        sendIntent.setData( Uri.parse( "mailto:" ) );
        // Used in some mail clients
        sendIntent.putExtra( Intent.EXTRA_SUBJECT, "Test subject" );
        // dummy email body so it is not empty
        sendIntent.putExtra( Intent.EXTRA_TEXT, "Test mail body" );

        XLog.d( LOG_TAG, "Enumerating possible e-mail applications..." );
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> possibleHandlers = pm.queryIntentActivities( sendIntent, 0 );

        for( int i = 0; i < possibleHandlers.size(); ++i ) {

            ResolveInfo resolveInfo = possibleHandlers.get( i );
            // Entries without an activityInfo are skipped, so every returned item has a package
            // name to log or launch.
            if( resolveInfo != null && resolveInfo.activityInfo != null ) {
                XLog.d( LOG_TAG, "Found e-mail app: " + resolveInfo.activityInfo.packageName );
                emailAppList.add( resolveInfo );
            }
        }
        return emailAppList;
    }
}
