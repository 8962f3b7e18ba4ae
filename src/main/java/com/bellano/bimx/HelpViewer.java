/*
 * An activity that shows the help pages in a HelpPager and lets the options menu step through them
 * one page at a time, without animation. HelpActivityState is an empty holder exposed through a
 * getter and setter, and getIntent builds an explicit intent that starts this activity.
 */
package com.bellano.bimx;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bellano.bimx.help.HelpPager;

public class HelpViewer extends BaseActivity {

    private HelpActivityState state = new HelpActivityState();
    private HelpPager mPager;

    static class HelpActivityState {
    }
    
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.helpviewer);
		mPager = (HelpPager)findViewById (R.id.help_pager);
		
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate (R.menu.helpviewer, menu);
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item){
        switch (item.getItemId()) {
            case R.id.menu_help_prev:
            	// Stays on page 0 rather than going below it.
            	if (mPager.getCurrentItem () > 0) 
            	{
            		mPager.setCurrentItem (mPager.getCurrentItem () - 1, false);
            	}
            	break;
            case R.id.menu_help_next:
            	// Clamped at the last page: with 5 pages, current index 4 leaves the pager
            	// unchanged.
            	if (mPager.getCurrentItem () < (mPager.getAdapter ().getCount () - 1))
            	{
            		mPager.setCurrentItem (mPager.getCurrentItem () + 1, false);
            	}
            	break;
        }
        
		// Every item, handled or not, still goes to the superclass.
		return super.onMenuItemSelected (featureId, item);
	}

    public HelpActivityState getActivityState(){
        return state;
    }

    public void setActivityState(HelpActivityState state) {
        this.state = state;
    }
    
    public static Intent getIntent (Context packageContext)
    {
    	return new Intent (packageContext, HelpViewer.class);
    }
    
}
