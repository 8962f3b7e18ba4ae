// Stand-in for Play Services' com.google.android.gms.analytics.Tracker (not served here). A plain
// stand-in: hits go nowhere, as there is no analytics service.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
