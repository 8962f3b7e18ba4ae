// Stand-in for Play Services' com.google.android.gms.analytics.GoogleAnalytics (not served here).
// A plain stand-in: there is no analytics service, so nothing is dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        // The tracking ID is ignored in this stub, unlike the real class, which ties the new
        // tracker to it.
        return new Tracker();
    }
}
