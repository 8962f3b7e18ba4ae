/*
 * Builds the intent that opens the store listing for the application id compiled into BuildConfig;
 * the caller starts it.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bellano.bimx.BuildConfig;

public class MarketUtils
{
    /**
     * A VIEW intent for this app's page in the store (its application id, not the R package that
     * getPackageName gives in this build); a device without the store app opens it in the browser.
     */
    public static Intent getMarketIntentForThis( Context context )
    {
        // A plain https address, so any app that views web links can take the intent.
        return new Intent( Intent.ACTION_VIEW,
                Uri.parse( "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID ) );
    }
}
