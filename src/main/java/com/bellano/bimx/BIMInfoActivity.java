/*
 * Phone screen that shows one element's details in the same infopopup layout the tablet popup
 * uses. It reads the header and list from the launching intent, which BIMInfo.showActivity fills
 * under the two keys below, and passes them to BIMInfo.setupInfoScreen. A custom action bar
 * replaces the title, and its back label just finishes the activity.
 */
package com.bellano.bimx;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class BIMInfoActivity extends Activity {

    public static String KEY_INFO_HEADER            = "key_header";
    public static String KEY_INFO_ELEMENTS          = "key_elements";

    private TextView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.infopopup );

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView( R.layout.actionbar_biminfo );
        actionBar.setDisplayShowCustomEnabled( true );
        actionBar.setDisplayShowHomeEnabled( false );
        actionBar.setDisplayHomeAsUpEnabled( false );
        actionBar.setDisplayShowTitleEnabled( false );

        mBack = (TextView) actionBar.getCustomView().findViewById( R.id.settings_menu_back );
        mBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        } );

        Bundle extras = getIntent().getExtras();
        // Both keys are required; a launch missing either one fails at once with a
        // RuntimeException instead of showing an empty screen.
        if ( !(extras.containsKey( KEY_INFO_HEADER ) && extras.containsKey( KEY_INFO_ELEMENTS )) ) {
            throw new RuntimeException( "You should not call this activity without a header and elements parameter!" );
        }

        BIMInfoHeader header = (BIMInfoHeader)extras.getSerializable( KEY_INFO_HEADER );
        @SuppressWarnings("unchecked")
        ArrayList<BIMInfoElement> list = (ArrayList<BIMInfoElement>) extras.getSerializable( KEY_INFO_ELEMENTS );

        ViewGroup container = (ViewGroup)findViewById( R.id.infopopup_container );
        BIMInfo.setupInfoScreen( container, header, list );
    }
}
