/*
 * Shares a snapshot of the current view through the system chooser, and records which app the user
 * picked. When run, it saves the still bitmap and the panorama bitmap as JPEG files and turns them
 * into FileProvider content URIs. It grants apps read access to those URIs and advances the
 * viewer's progress bar. It then builds an ACTION_SEND chooser on the UI thread, which can swap in
 * different text or a different image for each target package. The same class also acts as a
 * BroadcastReceiver: on API 22 and above the chooser sends it the chosen component, and onReceive
 * passes that on to NetLogger.SocialShare.
 */
package com.bellano.bimx.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;

import java.io.File;
import java.util.List;

public class CreateShareContentTask extends BroadcastReceiver implements Runnable
{
    static private final String TAG = "CreateShareContentTask";
    static private final String EXTRA_FROM_VIEW = "com.bellano.intent.extra.FROM_VIEW";
    static private final String EXTRA_MODEL_NAME = "com.bellano.intent.extra.MODEL_NAME";

    /**
     * Gives one target package its own chooser content: isTransferSite says whether the entry
     * applies when the content has a URL, extraTextResID 0 means no text override, and isAllow360
     * attaches the panorama URI.
     */
    private static class ShareInfo
    {
        String packageName;
        int extraTextResID;
        boolean isTransferSite;
        boolean isAllow360;

        ShareInfo( String packageName, int extraTextResID, boolean isTransferSite, boolean isAllow360 )
        {
            this.packageName = packageName;
            this.extraTextResID = extraTextResID;
            this.isTransferSite = isTransferSite;
            this.isAllow360 = isAllow360;
        }
    }

    /**
     * Each package appears twice, once per isTransferSite value. Because the chooser loop keeps
     * only entries whose isTransferSite equals urlExists, each package gets at most one bundle per
     * share.
     */
    static private final ShareInfo[] shareInfos = {
            new ShareInfo( "com.twitter.android", R.string.user_referrals_text_twitter_tr, true, false ),
            new ShareInfo( "com.twitter.android", R.string.user_referrals_text_twitter, false, false ),
            new ShareInfo( "com.linkedin.android", R.string.user_referrals_text_linkedin_tr, true, false ),
            new ShareInfo( "com.linkedin.android", R.string.user_referrals_text_linkedin, false, false ),
            new ShareInfo( "com.facebook.katana", 0, true, true ),
            new ShareInfo( "com.facebook.katana", 0, false, true ),
            // add more packages as needed
    };


    /**
     * Stays null when the system creates this class through the no-argument constructor to deliver
     * the chooser broadcast. run then returns at once, because instanceof is false for null.
     */
    private Activity mActivity;

    /**
     * A receiver is created through its public no-argument constructor, and onReceive does not
     * touch mActivity.
     */
    public CreateShareContentTask()
    {
    }

    public CreateShareContentTask( Activity activity )
    {
        mActivity = activity;
    }

    public void run()
    {
        // The activity must supply the content through ShareContentPresenter; otherwise nothing is
        // saved or shown.
        if( !(mActivity instanceof ShareContentPresenter) ) {
            return;
        }
        final ViewerActivity viewer = (mActivity instanceof ViewerActivity) ? (ViewerActivity)mActivity : null;
        final ShareContent content = ((ShareContentPresenter)mActivity).getShareContent();
        // A null file leaves share null, which skips the permission grant and the EXTRA_STREAM
        // extra below.
        File shareFile = BitmapHelper.saveShareJpeg( content.bitmap );
        Uri share = null;
        if( shareFile != null ) {
            share = FileProvider.getUriForFile( mActivity, "com.bellano.bimxlegacy.fileprovider", shareFile );
        }
        if( share != null ) {
            grantUriPermissionToAllIntent( mActivity, "image/*", share, Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }
        if( viewer != null ) {
            // The progress bar only moves when the activity is a ViewerActivity: 0.9 after the
            // still image, 1.0 after the panorama.
            ViewerActivity.updateProgressBar( 0.9f );
        }

        File shareFile360 = BitmapHelper.saveSharePanoramaJpeg( content.panoBitmap );
        Uri share360 = null;
        if( shareFile360 != null ) {
            share360 = FileProvider.getUriForFile( mActivity, "com.bellano.bimxlegacy.fileprovider", shareFile360 );
        }
        if( share360 != null ) {
           // The panorama is granted to this one package only, the same package whose isAllow360
           // entries attach it through the replacement extras.
           mActivity.grantUriPermission( "com.facebook.katana", share360, Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }
        if( viewer != null ) {
            ViewerActivity.updateProgressBar( 1.0f );
        }

        if( viewer != null ) {
            // The progress bar is hidden on the UI thread, because run itself posts all UI work
            // through runOnUiThread.
            mActivity.runOnUiThread( new Runnable() {
                @Override
                public void run()
                {
                    BaseApplication.ProgressView().showProgressBar( false );
                }
            } );
        }

        // If both files failed, no chooser opens.
        if( share != null || share360 != null ) {
            // run this in the UI thread
            final Uri shareBitmap = share;
            final Uri shareBitmap360 = share360;
            mActivity.runOnUiThread( new Runnable() {
                @Override
                public void run()
                {
                    Intent intent = new Intent();
                    intent.setAction( Intent.ACTION_SEND );
                    intent.setType( "image/*" );
                    intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                    if( shareBitmap != null ) {
                        intent.putExtra( Intent.EXTRA_STREAM, shareBitmap );
                    }
                    String subject = null;
                    // The subject is only set when there is a model name. For example, modelName
                    // "House" and publisherItemName "Floor 1" give "House | Floor 1"; a null model
                    // name gives no subject even if a publisher item name is present.
                    if( content.modelName != null ) {
                        subject = content.modelName;
                        if( content.publisherItemName != null ) {
                            subject += " | " + content.publisherItemName;
                        }
                    }
                    if( subject != null ) {
                        intent.putExtra( Intent.EXTRA_SUBJECT, subject );
                    }
                    // This is the default text for targets that have no replacement bundle: the
                    // "_tr" variant when a URL exists, otherwise the plain one.
                    intent.putExtra( Intent.EXTRA_TEXT, composeExtraText( content.modelName, content.url ) );

                    String chooserTitle = mActivity.getString( R.string.user_referrals_dialog_title );
                    Intent chooserIntent = null;
                    // On API 22 and above, the chooser fires the broadcast PendingIntent after a
                    // pick and adds the chosen component; the view and model name ride along for
                    // logging.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                        Intent receiverintent = new Intent( mActivity, CreateShareContentTask.class );
                        receiverintent.putExtra( EXTRA_FROM_VIEW, content.fromView );
                        receiverintent.putExtra( EXTRA_MODEL_NAME, content.modelName );
                        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending
                        // broadcast, so the callback carries this share's extras.
                        PendingIntent pi = PendingIntent.getBroadcast( mActivity, 0, receiverintent,
                                       PendingIntent.FLAG_CANCEL_CURRENT );

                        chooserIntent = Intent.createChooser( intent, chooserTitle, pi.getIntentSender() );
                    } else {
                        chooserIntent = Intent.createChooser( intent, chooserTitle );
                    }

                    // On API 21 and above, EXTRA_REPLACEMENT_EXTRAS maps a package name to a
                    // bundle that is merged over the base intent's extras when that package is
                    // chosen.
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                        Bundle extras = new Bundle();

                        // A null or empty URL counts as no URL and selects the non-transfer
                        // entries.
                        boolean urlExists = content.url != null && content.url.length() > 0;
                        for( ShareInfo info : shareInfos ) {
                            if( info.isTransferSite != urlExists ) {
                                continue;
                            }
                            Bundle item = new Bundle();
                            // Entries with resource 0 add no text, so those targets keep the
                            // default EXTRA_TEXT.
                            if( info.extraTextResID > 0 ) {
                                item.putString( Intent.EXTRA_TEXT, composeExtraText( info, content.modelName, content.url ) );
                            }
                            if( info.isAllow360 ) {
                                if( shareBitmap360 != null ) {
                                   item.putParcelable( Intent.EXTRA_STREAM, shareBitmap360 );
                                }
                            }
                            // this will make sure the defaults of the intent won't be overwritten by empty bundles
                            if( !item.isEmpty() ) {
                                // An empty bundle is skipped, so the package keeps the base
                                // intent's extras. For example, an isAllow360 entry with no
                                // panorama URI adds nothing.
                                extras.putBundle( info.packageName, item );
                            }
                        }

                        // handle mail apps
                        int textRes = urlExists ? R.string.user_referrals_text_mail_tr : R.string.user_referrals_text_mail;
                        // Every app that handles message/rfc822 gets the mail text with the model
                        // name substituted and a URL appended.
                        String mailextra = mActivity.getString( textRes );
                        Intent mailintent = new Intent( Intent.ACTION_SEND );
                        mailintent.setType( "message/rfc822" );
                        PackageManager pm = mActivity.getPackageManager();
                        List<ResolveInfo> apps = pm.queryIntentActivities( mailintent, 0 );
                        for( ResolveInfo app : apps ) {
                            Bundle item = new Bundle();
                            item.putString( Intent.EXTRA_TEXT, composeExtraText( mailextra, content.modelName, content.url ) );
                            // putBundle replaces any earlier bundle under the same key, so a mail
                            // app that also appears in shareInfos ends up with the mail text.
                            extras.putBundle( app.activityInfo.packageName, item );
                        }

                        // per-package replacement extras for the chooser
                        chooserIntent.putExtra( Intent.EXTRA_REPLACEMENT_EXTRAS, extras );

                        // setFlags replaces all of the chooser intent's flags with the read grant.
                        chooserIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                    }

                    mActivity.startActivity( chooserIntent );
                }
            } );
        }
    }

    /**
     * Resolves every activity for a URI-less ACTION_SEND of the given MIME type and grants the URI
     * to each activity's package. A package with several matching activities is simply granted
     * more than once.
     */
    private void grantUriPermissionToAllIntent( Context context, String mimeType, Uri fileUri, int flags )
    {
        final PackageManager packageManager = context.getPackageManager();
        // Query all intents using a dummy share intent (no URI associated).
        final Intent dummyShareIntent = new Intent( Intent.ACTION_SEND );
        dummyShareIntent.setType( mimeType );
        final List<ResolveInfo> shareIntentActivityList = packageManager.queryIntentActivities(dummyShareIntent, 0);
        for( int i = 0; i < shareIntentActivityList.size(); ++i ) {
            ResolveInfo info = shareIntentActivityList.get( i );
            context.grantUriPermission( info.activityInfo.packageName, fileUri, flags );
        }
    }

    /**
     * Every "%s" in format is replaced, not just the first one, and a space plus a URL is always
     * appended. For example, "See %s" with model "House" and url "" gives "See House " followed by
     * the fallback URL string.
     */
    private String composeExtraText( String format, String modelName, String url )
    {
        // A null modelName is substituted as an empty string.
        String composedText = format.replace( "%s", modelName != null ? modelName : "" );
        if( url != null && url.length() > 0 ) {
            composedText += " " + url;
        } else {
            composedText += " " + mActivity.getString( R.string.user_referrals_fallback_url );
        }
        return composedText;
    }

    /**
     * The text comes from the entry's string resource, so the caller must skip entries with
     * extraTextResID 0.
     */
    private String composeExtraText( ShareInfo info, String modelName, String url )
    {
        return composeExtraText( mActivity.getString( info.extraTextResID ), modelName, url );

    }

    /**
     * The URL check here mirrors the one in run, so the default text and the per-package texts
     * agree on the transfer or non-transfer variant.
     */
    private String composeExtraText( String modelName, String url )
    {
        boolean urlExists = url != null && url.length() > 0;
        int textRes = urlExists ? R.string.user_referrals_text_default_tr : R.string.user_referrals_text_default;
        return composeExtraText( mActivity.getString( textRes ), modelName, url );
    }

    /**
     * Any missing piece, such as null extras or no chosen component, throws inside the try and is
     * only logged, so a pick is never reported twice or with partial data.
     */
    public void onReceive( final Context context, final Intent intent )
    {
        try {
            Bundle extras = intent.getExtras();
            String from = extras.getString( EXTRA_FROM_VIEW );
            extras.getString( EXTRA_MODEL_NAME );
            ComponentName cn = (ComponentName)extras.get( Intent.EXTRA_CHOSEN_COMPONENT );
            String packageName = cn.getPackageName();
            // The chosen app's package is logged together with the view the share came from, and
            // the third argument is fixed at "unknown".
            NetLogger.SocialShare( from, packageName, "unknown" );
        } catch ( Exception e ) {
            Log.e( TAG, e.toString() );
        }
    }


    /**
     * A plain holder filled by the presenter. A null or empty url switches every text to its
     * non-transfer variant plus the fallback URL.
     */
    public static class ShareContent
    {
        public Bitmap bitmap;
        public Bitmap panoBitmap;
        public String fromView;
        public String modelName;
        public String publisherItemName;
        public String url;
    }

    public interface ShareContentPresenter
    {
        public ShareContent getShareContent();
    }

}
