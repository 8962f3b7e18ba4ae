// Stand-in for Play Services' com.google.android.gms.common.ConnectionResult (not served here): the
// status codes the availability check answers with.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
