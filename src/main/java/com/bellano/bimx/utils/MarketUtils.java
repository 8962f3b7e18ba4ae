package com.bellano.bimx.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketUtils
{
    /**
     * A VIEW intent for this app's page in the store, the same web link LegacyWelcomeActivity
     * opens; a device without the store app opens it in the browser.
     */
    public static Intent getMarketIntentForThis( Context context )
    {
        return new Intent( Intent.ACTION_VIEW,
                Uri.parse( "https://play.google.com/store/apps/details?id=" + context.getPackageName() ) );
    }
}
