/*
 * Chooses which action bar variant to show for the viewer activity's current mode, and forwards
 * clickability, enabling and icon lookups to the tree or model-viewer bar. The three variants are
 * created once in the constructor and all use the activity's single ActionBar, so each show()
 * replaces the previous custom view. update() makes the choice again and always ends by
 * invalidating the options menu.
 */
package com.bellano.bimx.hm.modelviewer;

import android.view.View;

import com.bellano.bimx.ViewerActivity;

/**
 * Switches the action bar between the tree, 2D/3D and settings variants
 */
public class ViewerActionBar {
	private final ViewerActivity mActivity;
    private TreeActionBar mTreeActionBar;
    private ModelViewerActionBar mModelViewerActionBar;
    private SettingsActionBar mSettingsActionBar;
	
	public ViewerActionBar(ViewerActivity activity) {
		mActivity = activity;
        
        mTreeActionBar = new TreeActionBar(mActivity);
        mModelViewerActionBar = new ModelViewerActionBar(mActivity);
        mSettingsActionBar = new SettingsActionBar(mActivity);
      
	}
	
	public void update() {

        // While a marker, bookmark or messaging popup is open, phones hide the bar entirely.
        // Tablets keep it and show the tree or 2D/3D bar; in settings mode no variant is
        // installed, so the bar is left as it was.
        if ((mActivity.isMarkerPopupOn() || mActivity.isBookMarkPopup() || mActivity.isMessagingPopupOn())) {
            if (!mActivity.isTabletSize()) {
                mActivity.getActionBar().hide();
			} else {
                switch (mActivity.getMode()) {
                    case TREE:
                        mTreeActionBar.show();
                        mActivity.getActionBar().show();
                        break;

                    case MODE_2D:
                    case MODE_3D:
                        mModelViewerActionBar.show();
                        mActivity.getActionBar().show();
                        break;
                        
                    default:
                        break;
                }
			}
        } else {
		// With no popup open, each listed mode maps to its variant, and any other mode leaves the
		// bar unchanged.
		switch (mActivity.getMode()) {
		case TREE:
			mTreeActionBar.show();
			mActivity.getActionBar().show();
			break;
			
		case MODE_2D:
			mModelViewerActionBar.show();
			mActivity.getActionBar().show();
			break;
			
		case MODE_3D:
			mModelViewerActionBar.show();
			mActivity.getActionBar().show();
			break;
         
        case MODE_SETTINGS:
            mSettingsActionBar.show();
            mActivity.getActionBar().show();
            break;

        default:
            break;
		}
        }
		 // Reached on every path, so the options menu is rebuilt after each update.
		 mActivity.invalidateOptionsMenu();
	}

	/**
	 * The settings bar has no overlay and is not included.
	 */
	public void setClickable(boolean clickable) {
		mModelViewerActionBar.setClickable(clickable);
		mTreeActionBar.setClickable(clickable);
		
	}

    public ModelViewerActionBar getModelViewerActionBar() {
        return mModelViewerActionBar;
    }

	/**
	 * Posted to the UI thread, so it can be called from other threads; the parameter is final so
	 * the Runnable can capture it.
	 */
	public void enable(final boolean enabled) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTreeActionBar.enable(enabled);
				mModelViewerActionBar.enable(enabled);
			}
		});
		
	}

	public View getSettingsIcon(){
		// Settings mode and any unlisted mode fall through to null.
		switch (mActivity.getMode()) {
    		case TREE:
    			return mTreeActionBar.getSettingsIcon();
	
    		case MODE_2D:
    			return mModelViewerActionBar.getSettingsIcon();
	
    		case MODE_3D:
    			return mModelViewerActionBar.getSettingsIcon();

    		default:
    			break;
    		}

        return null;
	}


    /**
     * Returns null only in tree mode; every other mode, settings included, asks the model-viewer
     * bar.
     */
    public View getBookMarkIcon() {
        if(!mActivity.getMode().equals(ViewerActivity.MODE.TREE)) {
            return mModelViewerActionBar.getBookMarkIcon();
        }
        return null;
    }


    public View get3DOptionsIcon(){
        if(!mActivity.getMode().equals(ViewerActivity.MODE.TREE)) {
            return mModelViewerActionBar.get3DOptionsIcon();
        }
        return null;
    }

}
