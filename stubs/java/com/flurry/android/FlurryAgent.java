// Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent (not served here). A plain
// stand-in: there is no Flurry service, so events are not sent anywhere. The session counts as
// active once init has run, as NetLogger.sendAllEventFromFiles waits for that.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private static volatile boolean sSessionActive = false;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setLogEvents(boolean logEvents) {
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void setUserId(String userId) {
    }

    public static void init(Context context, String apiKey) {
        sSessionActive = true;
    }

    public static boolean isSessionActive() {
        return sSessionActive;
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
    }
}
