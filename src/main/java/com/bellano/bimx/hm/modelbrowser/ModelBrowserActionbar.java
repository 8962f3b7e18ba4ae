/*
 * Chooses which action bar to show for the activity's current mode and routes overlay and icon
 * requests to it. The browser and settings bars are built in the constructor; the storage access
 * bar is created only on KitKat or later. Overlay and icon calls act only in BROWSER mode: in any
 * other mode the setters do nothing and the getters return null, so callers must handle null.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.view.View;

import com.bellano.bimx.hm.modelviewer.SettingsActionBar;
import com.bellano.bimx.hm.modelviewer.StorageAccessActionBar;

public class ModelBrowserActionbar {
    private ModelBrowserActivity mActivity;
    private BrowserActionBar mBrowserActionBar;
    private SettingsActionBar mSettingActionBar;
    private StorageAccessActionBar mStorageAccessActionBar;

    public ModelBrowserActionbar(ModelBrowserActivity modelBrowserActivity) {
        this.mActivity = modelBrowserActivity;
        mBrowserActionBar = new BrowserActionBar(mActivity);
        mSettingActionBar = new SettingsActionBar(mActivity, true);
        if(mBrowserActionBar.isStorageAccessMinApiLevelAvailable()) {
            mStorageAccessActionBar = new StorageAccessActionBar(mActivity, true);
        }
    }

    public BrowserActionBar getBrowserActionBar() { return mBrowserActionBar; }

    /**
     * Call after each mode change; each bar's show() installs its own custom view. A mode that
     * matches none of the three branches leaves the current bar as it is.
     */
    public void update(){
        if (mActivity.getMode().equals(ModelBrowserActivity.MODE.BROWSER)) {
            mBrowserActionBar.show();
        } else if(mActivity.getMode().equals(ModelBrowserActivity.MODE.SETTINGS)){
            mSettingActionBar.show();
        } else if(mActivity.getMode().equals(ModelBrowserActivity.MODE.MODEL_ACTION)) {
            mStorageAccessActionBar.show();
        }
    }

    /**
     * Hides or shows the whole platform action bar, not just the custom view, whatever the current
     * mode.
     */
    public void hide() {
        mActivity.getActionBar().hide();
    }

    public void show() {
        mActivity.getActionBar().show();
    }

    public void setOverlayVisibilty(boolean overlayVisibility) {
        switch(mActivity.getMode()) {
            case BROWSER:
                mBrowserActionBar.setOverlayVisibility(overlayVisibility);
                break;
            default:
                break;
        }
    }

    public void setOverlayBgColor(int color) {
        switch(mActivity.getMode()) {
            case BROWSER:
                mBrowserActionBar.setOverlayBgColor(color);
                break;
            default:
                break;
        }
    }

    public View getSettingIcon() {
        switch (mActivity.getMode()) {
            case BROWSER:
                return mBrowserActionBar.getSettingIcon();
            default:
                return null;
        }
    }

    public View getModelActionIcon() {
        switch (mActivity.getMode()) {
            case BROWSER:
                return mBrowserActionBar.getModelActionIcon();
            default:
                return null;
        }
    }
}
