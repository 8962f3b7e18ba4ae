/*
 * Installs the settings layout as the custom action bar of whichever activity created it, and
 * wires its back label to close the settings popup. The constructor used fixes the host; show()
 * must run before setTitle(), because the title view is only looked up in show().
 */
package com.bellano.bimx.hm.modelviewer;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;

public class SettingsActionBar {

	private ViewerActivity mActivityViewer;
	private ModelBrowserActivity mActivityBrowser;
	/**
	 * Only the browser constructor sets this, so with the viewer constructor it stays false and
	 * both show() and the back click use the viewer activity.
	 */
	private boolean mFromBrowser;
	private TextView mBack;
	private TextView mSettingTitle;

	public SettingsActionBar(ViewerActivity activity) {
		mActivityViewer = activity;
	}

	public SettingsActionBar(ModelBrowserActivity activity, boolean fromBrowser) {
		mActivityBrowser = activity;
		mFromBrowser = fromBrowser;
	}

	public void show() {
		ActionBar actionBar;
		if(mFromBrowser){
			actionBar = mActivityBrowser.getActionBar();
		} else {
			actionBar = mActivityViewer.getActionBar();
		}
		// Custom display is turned on and title, home and up are turned off, so only the inflated
		// layout is visible.
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_settings);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		mSettingTitle = (TextView) actionBar.getCustomView().findViewById(R.id.browser_actionbar_title);

		mBack = (TextView) actionBar.getCustomView().findViewById(R.id.settings_menu_back);
		// The back click calls removeActivePopup on the browser or removeSettingsPopup on the
		// viewer, following the flag fixed at construction.
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mFromBrowser){
					mActivityBrowser.removeActivePopup();
				} else {
					mActivityViewer.removeSettingsPopup();
				}
			}
		});
	}

	public void enable(boolean enable) {
	}

	public void setTitle(String title) {
		mSettingTitle.setText(title);

	}

}
