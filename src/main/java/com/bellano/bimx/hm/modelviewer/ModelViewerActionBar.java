/*
 * Builds and manages the viewer screen's custom action bar. show installs the layout into the
 * activity's ActionBar, finds the title, back, 3D options, bookmark and settings views plus a
 * click-blocking overlay, and attaches their listeners. Those listeners call back into the
 * ViewerActivity to open or close its popups, the bookmark card view, the tree or the screen
 * itself. The model base held by ModelManager decides both what back does and whether the bookmark
 * or the 3D options button is shown. show must run before enable, and before setClickable has any
 * effect.
 */
package com.bellano.bimx.hm.modelviewer;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;

/**
 * Class for custom View Activity Action Bar.
 */
public class ModelViewerActionBar {
    private final static String TAG = ModelViewerActionBar.class.getSimpleName();
	
	private final ViewerActivity	mActivity;
	
	/**
	 * Keeps the last title passed to setTitle, so show can apply it even when setTitle ran before
	 * the custom view existed.
	 */
	private String mTitle;
	
	// ViewActivity actionbar items
	private TextView	mActionBarTitle;
	private TextView	mActionBarBack;
	private TextView	m3DOptions;
	private TextView	mActionBarBookMark;
	private TextView	mActionBarSettings;
	
	// override the views with this to prevent clicks
	private View		mActionbarOverlay;
	
	
	public ModelViewerActionBar(ViewerActivity activity)
	{
		mActivity = activity;
	}
	
	/**
	 * Installs the custom layout, turns off the platform home, up and title elements, looks up the
	 * views and wires their listeners, then makes the buttons visible through enable(true); enable
	 * and the icon getters rely on the views found here.
	 */
	public void show()
	{
		ModelManager.Get();
		final ActionBar actionBar = mActivity.getActionBar();

		actionBar.setCustomView(R.layout.actionbar_vieweractivity);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		mActionBarTitle = (TextView)actionBar.getCustomView().findViewById(R.id.actionbar_viewer_title);
		if ( mTitle != null )
			mActionBarTitle.setText(mTitle);

		mActionBarBack = (TextView)actionBar.getCustomView().findViewById(R.id.viewer_actionbar_back);
		m3DOptions = (TextView)actionBar.getCustomView().findViewById(R.id.viewer_actionbar_3doptions);
		mActionBarBookMark = (TextView)actionBar.getCustomView().findViewById(R.id.viewer_actionbar_bookmark);
		mActionBarSettings = (TextView)actionBar.getCustomView().findViewById(R.id.viewer_actionbar_settings);
		mActionbarOverlay = actionBar.getCustomView().findViewById(R.id.viewer_actionbar_overlay);

		// the overlay closes any open popup when tapped
		mActionbarOverlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each check is independent, so one tap on the overlay closes every popup that is
				// open at that moment, in this fixed order.
				if (mActivity.isSettingsPopupOn()) {
					mActivity.removeSettingsPopup();
				}
				
				if (mActivity.isBookMarkPopup()) {
					mActivity.removeBookMarksPopup();
				}
				
				if (mActivity.isBimInfoPopupOn()) {
					mActivity.removeBimInfoPopup();
				}
				
				if (mActivity.isMarkerPopupOn()) {
					mActivity.removeMarkerPopup();
				}
				
				if (mActivity.isClassicPopup()) {
					mActivity.removeClassicModelPopup();
				}
				
				if (mActivity.isMessagingPopupOn()) {
					mActivity.removeMessagesPopup();
				}
				
				if (mActivity.isTextLinkPopupOn()) {
					mActivity.removeTextLinkPopup();
				}
				
			}
		});
		
		// add actions
		mActionBarBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For a HyperModel, back closes the messaging popup, the bookmark card view and
				// any 3D popup before returning to the tree; for any other model base it finishes
				// the screen.
				if ( ModelManager.Get().getModelBase() instanceof HyperModel )
				{
					// hide msg popup if it's on
					if (mActivity.isMessagingPopupOn()) {
						mActivity.removeMessagesPopup();
					}
				
					// hide bookmarks, in case it's on
					if (mActivity.isBookmarkCardViewVisible())
						mActivity.hideBookmarkCardView(true, null);

					// hide 3D popup if it's on
					Viewer3D viewer = mActivity.getViewer3D();
					// getViewer3D may return null, so the popup check is guarded.
					if ((viewer != null) && viewer.isPopupVisible()) {
						viewer.closePopups();
					}
					
					mActivity.showTree();
				}
				else
				{
					mActivity.finishScreen();
				}
			}
		});
		
		// Toggles the bookmark card view, exactly as the bookmark button does; enable shows only
		// one of these two buttons, depending on the model type.
		m3DOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.isBookmarkCardViewVisible())
					mActivity.hideBookmarkCardView(true, null);
				else
					mActivity.showBookmarkCardView(true);
			}
		});
		
		mActionBarBookMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity.isBookmarkCardViewVisible())
					mActivity.hideBookmarkCardView(true, null);
				else
					mActivity.showBookmarkCardView(true);
			}
		});
		
		mActionBarSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The bookmark card view is closed before the settings are shown.
				if (mActivity.isBookmarkCardViewVisible())
					mActivity.hideBookmarkCardView(true, null);
					
				mActivity.onShowSettings();
			}
		});
		
		enable( true );
	}
	
	/**
	 * Updates the label at once when show has already run; the stored value covers a later call to
	 * show.
	 */
	public void setTitle(String title)
	{
		if ( mActionBarTitle != null )
			mActionBarTitle.setText(title);
		mTitle = title;
	}
	
	/**
	 * Dereferences the button fields without null checks, so show must have run. Enabling shows
	 * back, settings and title, plus the bookmark button for a HyperModel or the 3D options button
	 * otherwise, leaving the other of the two unchanged. Disabling hides all five.
	 */
	public void enable( boolean enable )
	{
		ModelManager model = ModelManager.Get();
		
		if ( enable )
		{
			mActionBarBack.setVisibility(View.VISIBLE);
			
			mActionBarSettings.setVisibility(View.VISIBLE);
			
			if (model.getModelBase() instanceof HyperModel)
				mActionBarBookMark.setVisibility(View.VISIBLE);
			else
				m3DOptions.setVisibility(View.VISIBLE);
				
			mActionBarTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			mActionBarBack.setVisibility(View.GONE);
			mActionBarTitle.setVisibility(View.GONE);
			m3DOptions.setVisibility(View.GONE);
			mActionBarBookMark.setVisibility(View.GONE);
			mActionBarSettings.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing until show has found the overlay. While visible, the overlay takes the taps
	 * meant for the buttons behind it, and its own listener closes any open popups.
	 */
	public void setClickable(boolean clickable) {
		if (mActionbarOverlay == null) {
			return;
		}
		
		if (clickable) {
			// hide the overlay to enable clickable views behind
			mActionbarOverlay.setVisibility(View.GONE);
		} else {
			// show overlay to prevent clicks
			mActionbarOverlay.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This and the other icon getters return null until show has run.
	 */
	public View getSettingsIcon() {
		return mActionBarSettings;
	}
	
	public View getBookMarkIcon() {
		return mActionBarBookMark;
	}
	
	public View get3DOptionsIcon() {
		return m3DOptions;
	}
}
