/*
 * A horizontal popup bar whose three buttons act on the 3D ghost: jump to its 2D location, start a
 * cut plane from it, or hide it. Each click first removes the popup through Viewer3D on the
 * clicking thread. It then queues the remaining work as a Runnable on the surface. setSurface,
 * setViewer3D and setViewerActivity must all be called before any button is clicked.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;

public class GhostPopupView extends LinearLayout {

	private ES2ViewerSurface mSurface;
	private Viewer3D mViewer3D;
	private ViewerActivity mViewer;
	
	/* 
	 * Here jumpButton means the Ghost will be used for navigation. The user will be taken to the bookmark of the highlighted bookmark in 2D mode.
	 */
	private View mJumpButton;
	
	/*
	 * Here cutplane will use the ghost as starting location for a new cutplane.
	 */
	private View mCutPlaneButton;
	
	/*
	 * Hide the Ghost so it no longer appears in 3D. 
	 */
	private View mHideGhostButton;
	
	public GhostPopupView(Context context) {
		super(context);
		init();
	}

	public GhostPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GhostPopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setSurface(ES2ViewerSurface surface) {
		mSurface = surface;
	}
	
	public void setViewer3D(Viewer3D viewer3D) {
		mViewer3D = viewer3D;
	}
	
	public void setViewerActivity(ViewerActivity viewer) {
		mViewer = viewer;
	}
	
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Passing this as the root attaches the inflated children to this view, so findViewById
		// below can find the three buttons.
		inflater.inflate(R.layout.view_ghostpopupview, this);
		
		mJumpButton = findViewById(R.id.ghostview_jump);
		mJumpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewer3D.removeGhostPopup();
				mSurface.queueEvent(new Runnable() {
					@Override
					public void run() {
						// With no ghost user data the click does nothing more. Otherwise the
						// current document is added to history before the ghost's 2D item is
						// opened with animation.
						AddressACObj addr = BIMxEngine.GetGhostUserData();
						if ( addr != null ) {
							HistoryItem2D ghostItem = new HistoryItem2D(addr);
							ghostItem.setPlayAnimation(true);
							mViewer.addCurrentDocumentToHistory();
							mViewer.getNavigation().openHistoryItem(ghostItem, null, true);
						}
					}
				});
			}
		});
		
		mCutPlaneButton = findViewById(R.id.ghostview_placecutplane);
		mCutPlaneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewer3D.removeGhostPopup();
				mSurface.queueEvent(new Runnable() {
					@Override
					public void run() {
						// Hides the plane button before placing the cut plane; the hide button
						// below starts with the same step.
						mViewer.getNavigation().hidePlaneButton();
						mViewer.getNavigation().placeCutPlane();
					}
				});
			}
		});
		
		mHideGhostButton = findViewById(R.id.ghostview_hideghost);
		mHideGhostButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewer3D.removeGhostPopup();
				mSurface.queueEvent(new Runnable() {
					@Override
					public void run() {
						mViewer.getNavigation().hidePlaneButton();
						mViewer.getNavigation().hideGhost();
					}
				});
			}
		});
		
	}

}
