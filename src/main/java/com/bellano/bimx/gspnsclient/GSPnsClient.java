/*
 * Receives Firebase Cloud Messaging events. A new registration token is stored in TWMailCache and
 * then the native Init hook runs. Each incoming message either becomes a system notification or
 * triggers an in-app refresh, depending on BaseActivity.isVisible. While an app screen is visible,
 * the mail cache and the model manager are refreshed instead of notifying. Otherwise the data
 * payload's "body" text is shown. Tapping a notification opens ModelBrowserActivity, and each
 * notification gets its own id from the instance counter.
 */
package com.bellano.bimx.gspnsclient;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;

public class GSPnsClient extends FirebaseMessagingService {

    /**
     * Set to true each time sendNotification posts a notification; this class does not clear it.
     */
    public static boolean mMessageReceived = false;
    public static native void Init();

    /**
     * Incremented before each notify call, so the first notification uses id 1 and later ones get
     * new ids instead of replacing earlier ones. The count belongs to this service instance.
     */
    private int _id = 0;

    @Override
    public void onNewToken(String s) {
        // The token is stored first, so it is already in TWMailCache when Init is called.
        TWMailCache.SetDeviceToken(s);
        Init();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(GSPnsClient.class.getSimpleName(), "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null) {
            String message = remoteMessage.getData().get("body");
            Log.d(GSPnsClient.class.getSimpleName(), "Message body: " + message);
            // When hidden, a message with a missing or empty body posts nothing. When visible, the
            // body is not checked and both refreshes run.
            if (!BaseActivity.isVisible) {
                if (message != null && !message.equals("")) {
                    sendNotification(message);
                }
            } else {
                TWMailCache.DoRefresh();
                ModelManager.Get().DoRefresh(true);
            }
        }
    }

    private void sendNotification(String message) {
        mMessageReceived = true;
        Intent intent = new Intent().setClassName(getPackageName(), ModelBrowserActivity.class.getName());
        // CLEAR_TOP with SINGLE_TOP reuses an existing ModelBrowserActivity at the top of the task
        // and hands it the intent through onNewIntent, rather than starting a second copy.
        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP | intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, /* Request code */ 0, intent, 0);
        _id++;
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.legacy_welcome_icon);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String CHANNEL_ID = new String("BIMx_channel");
        // Notification channels exist only from API 26. Re-creating a channel with the same id on
        // every message does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getPackageName(), NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }
        // Auto-cancel removes the notification when the user taps it, which also fires
        // pendingIntent.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_slice1)
                .setColor(getResources().getColor(R.color.android_default_blue))
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat
                        .BigTextStyle().bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        mNotificationManager.notify(_id, b.build());
    }
}
