/*
 * Drives the action bar while the tree view is visible. show() inflates the index-browser layout,
 * titles it with the current model's name, and wires a folder toggle, back, settings and a
 * transparent overlay to the viewer activity. The overlay is the state shared with setClickable():
 * while it is visible it takes taps and closes any open settings or messaging popup. show() must
 * come before getSettingsIcon() and setClickable(); setClickable() returns early when show() has
 * not run.
 */
package com.bellano.bimx.hm.modelviewer;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;
import com.bellano.bimx.hm.modelmanager.ModelManager;

/**
 * Handles the state of the action bar when the tree view is shown 
 */
public class TreeActionBar {
	
	private final ViewerActivity mActivity;
	private ToggleButton mTreeActionBarFolderToggle;
	private TextView mTreeActionBarBack;
	private TextView mTreeActionBarSettings;
	private TextView mScreentTitle;
	private View mActionbarOverLay;

	public TreeActionBar(ViewerActivity activity){
		mActivity = activity;
	}
	
	public void show() {
        BaseApplication app = BaseApplication.getInstance();
        ModelManager mModelManager = ModelManager.Get();
		ActionBar actionBar = mActivity.getActionBar();

        actionBar.setCustomView(R.layout.actionbar_hdbrowser);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        
        actionBar.getCustomView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        
        mTreeActionBarBack = (TextView) actionBar.getCustomView().findViewById(R.id.tree_actionbar_back);
        
        mScreentTitle = (TextView) actionBar.getCustomView().findViewById(R.id.tree_actionbar_title);
        // The title comes from ModelManager's model base, so a model must be loaded before show()
        // runs.
        mScreentTitle.setText(mModelManager.getModelBase().GetName());

        mTreeActionBarSettings = (TextView) actionBar.getCustomView().findViewById(R.id.tree_actionbar_settings);

        mTreeActionBarFolderToggle = (ToggleButton) actionBar.getCustomView().findViewById(R.id.tree_actionbar_foldertoggle);
        mTreeActionBarFolderToggle.setTypeface(app.getIcons());
        mTreeActionBarFolderToggle.setTextOn(app.getString(R.string.ICON_FOLDER_WITH_UP_ARROW));
        mTreeActionBarFolderToggle.setTextOff(app.getString(R.string.ICON_FOLDER_WITH_DOWN_ARROW));
        // Each call to show() rebuilds the bar with the toggle unchecked, whatever the tree's
        // current selection is.
        mTreeActionBarFolderToggle.setChecked(false);
        
        mTreeActionBarFolderToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checked selects the children of the browser's data in one call. Unchecked walks
                // each entry of the index data list and clears its children's selection one by
                // one.
                ToggleButton toggle = (ToggleButton) v;
                if (toggle.isChecked()) {
                    mActivity.getIndexBrowserView().getData().setChildrenSelected(true);
                } else {
                	for (int i = 0; i < mActivity.getIndexBrowserView().getIndexData().size(); i++) {
						mActivity.getIndexBrowserView().getIndexData().get(i).setChildrenSelected(false);
					}
                }
                
            }
        });
        
        mTreeActionBarBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.finishScreen();
			}

        	
        });
        
        
        mTreeActionBarSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.onShowSettings();
			}
		});

        // The overlay covers the bar. Its click only closes popups that are currently on, so a tap
        // with none open does nothing.
        mActionbarOverLay = (View) actionBar.getCustomView().findViewById(R.id.hdbrowser_actionbar_overlay);
        mActionbarOverLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mActivity.isSettingsPopupOn()){
                    mActivity.removeSettingsPopup();
                }
                if(mActivity.isMessagingPopupOn()){
                    mActivity.removeMessagesPopup();
                }
            }
        });
		
	}

	public void enable(boolean enabled) {
		
	}

	/**
	 * Visibility is inverted: clickable hides the overlay so the bar's own buttons get taps, and
	 * not clickable shows it so taps land on the overlay instead.
	 */
	public void setClickable(boolean clickable) {
		if(mActionbarOverLay == null){
			//not yet initialized.
			return;
		}
		if(clickable){
			mActionbarOverLay.setVisibility(View.GONE);
		} else {
			mActionbarOverLay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null until show() has run.
	 */
	public View getSettingsIcon(){
		return mTreeActionBarSettings;
	}
}
