/*
 * Builds the model browser's custom action bar and wires its buttons to the owning
 * ModelBrowserActivity. show() must run first: it inflates the custom view and caches the title,
 * plus icon, settings icon and overlay views that refreshTitle, setOverlayVisibility,
 * setOverlayBgColor and the icon getters use later. Each click handler forwards to an activity
 * method, and the overlay handler closes whichever popup or panel the activity reports as open.
 * The plus icon's glyph and action depend on whether the device runs KitKat or later.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.app.ActionBar;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.HelpViewer;
import com.bellano.bimx.R;

public class BrowserActionBar {
    private final ModelBrowserActivity mActivity;
    /**
     * Null until show() runs, like the other view fields below, so no method that touches them may
     * be called before show().
     */
    private TextView mActionbarTitle;
    private View mOverlay;
    private TextView mModelActionPlus;
    private TextView mModelSettings;

    public BrowserActionBar(ModelBrowserActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Replaces the standard home, up and title parts with the custom layout. Calling it again
     * inflates the layout anew and re-binds every cached view and listener.
     */
    public void show(){
        ActionBar bar = mActivity.getActionBar();
        bar.setCustomView(R.layout.actionbar_modelbrowser);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        mActionbarTitle = (TextView) bar.getCustomView().findViewById(R.id.modelbrowser_actionbar_title);
        refreshTitle();

        TextView helpView = (TextView) bar.getCustomView().findViewById(R.id.menu_help);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(HelpViewer.getIntent(mActivity));
            }
        });

        ImageView refreshView = (ImageView) bar.getCustomView().findViewById(R.id.menu_refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.refresh(false);
            }
        });

        mModelActionPlus = (TextView) bar.getCustomView().findViewById(R.id.modelbrowser_actionbar_plus);
        // From KitKat on, the plus glyph opens the model action popup; below that a globe glyph
        // opens the transfer site. The click handler repeats the same API check, so icon and
        // action always agree.
        if(isStorageAccessMinApiLevelAvailable()) {
            mModelActionPlus.setText(R.string.ICON_PLUS);
        } else {
            mModelActionPlus.setText(R.string.ICON_GLOBE);
        }

        mModelActionPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isStorageAccessMinApiLevelAvailable()) mActivity.openTransferSite();
                else mActivity.onShowModelActions();
            }
        });

        mModelSettings = (TextView) bar.getCustomView().findViewById(R.id.modelbrowser_actionbar_settings);
        mModelSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onShowSettings();
            }
        });

        mOverlay = bar.getCustomView().findViewById(R.id.model_browser_actionbar_overlay);
        mOverlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in this order and stop at the first match, so one tap closes
                        // at most one thing. Both popup kinds close through the same
                        // removeActivePopup call.
                        if(mActivity.isSettingsPopupOn()) {
                            mActivity.removeActivePopup();
                        } else if (mActivity.isModelActionPopupOn()) {
                            mActivity.removeActivePopup();
                        } else if (mActivity.ismInfoEnable()) {
                            mActivity.hideDetails();
                        } else if (mActivity.isNewFeaturesViewVisible()) {
                            mActivity.hideNewFeaturesView();
                        } else if (mActivity.isWeeklyTipViewVisible()) {
                            mActivity.hideWeeklyTipView();
                        }
                    }
                }
        );
    }

    public void setOverlayVisibility(boolean overlayVisibility) {
        if(overlayVisibility) {
            mOverlay.setVisibility(View.VISIBLE);
        } else {
            mOverlay.setVisibility(View.GONE);
        }
    }

    public void setOverlayBgColor(int color) {
        // The value is passed straight to setBackgroundColor, so it must be a color value, not a
        // resource id.
        mOverlay.setBackgroundColor(color);
    }

    public View getSettingIcon() {
        return mModelSettings;
    }

    public View getModelActionIcon() {
        return mModelActionPlus;
    }

    /**
     * The text comes from one fixed string resource, so calling this again only re-applies that
     * resource's current localized value.
     */
    public void refreshTitle() {
        BaseApplication.getInstance();
        String title = mActivity.getString(R.string.model_actionbar_title);
        mActionbarTitle.setText(title);
    }

    /**
     * KITKAT is API level 19. ModelBrowserActionbar also uses this result to decide whether it
     * creates a storage access bar at all.
     */
    public boolean isStorageAccessMinApiLevelAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
