/*
 * Follows the same flow as the settings bar but with a storage-access layout. The chosen host
 * activity's action bar is switched to the custom view, the title view is cached and the back
 * label closes the popup. show() must be called before setTitle(), which reads the title view
 * cached by show().
 */
package com.bellano.bimx.hm.modelviewer;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;

public class StorageAccessActionBar {

	private ViewerActivity mActivityViewer;
	private ModelBrowserActivity mActivityBrowser;
	/**
	 * Only the browser constructor can set this; the viewer constructor leaves it false.
	 */
	private boolean mFromBrowser;
	private TextView mBack;
	private TextView mSettingTitle;

	public StorageAccessActionBar(ViewerActivity activity) {
		mActivityViewer = activity;
	}

	public StorageAccessActionBar(ModelBrowserActivity activity, boolean fromBrowser) {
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
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_storageaccess);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Uses the same ids as the settings layout, so the storage-access layout must contain both
		// ids or the listener call below has no view to attach to.
		mSettingTitle = (TextView) actionBar.getCustomView().findViewById(R.id.browser_actionbar_title);

		mBack = (TextView) actionBar.getCustomView().findViewById(R.id.settings_menu_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back click picks the host's close method from the flag set at construction.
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
