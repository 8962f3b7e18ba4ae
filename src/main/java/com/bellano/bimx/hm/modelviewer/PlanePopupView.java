/*
 * Shows a horizontal popup with three plane actions: flip, turn off and a blonde-mode toggle. Each
 * button first asks Viewer3D to remove the popup. It then hands the matching navigation call to
 * the ES2ViewerSurface through queueEvent instead of running it in the click handler. The surface,
 * Viewer3D and ViewerActivity arrive through setters after construction, and all three must be set
 * before any button is tapped.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.BIMxEngine;

/**
 * Custom popup for PlaneButton area.
 */
public class PlanePopupView extends LinearLayout {

    private View mFlipButton;
    private View mTurnOffButton;
    private TextView mChangeBlondeButton;
    /**
     * These three are set only through the setters below, and the click listeners use them without
     * null checks.
     */
    private ES2ViewerSurface mSurface;
    private ViewerActivity mViewer;
    private Viewer3D mViewer3D;

    public PlanePopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PlanePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlanePopupView(Context context) {
        super(context);
        init();
    }

    public void setSurface(ES2ViewerSurface ES2ViewerSurface) {
        mSurface = ES2ViewerSurface;
    }

    public void setViewer3D(Viewer3D viewer3D) {
        mViewer3D = viewer3D;
    }

    public void setViewerActivity(ViewerActivity viewer) {
        mViewer = viewer;
    }

    /**
     * Runs from every constructor. The layout is inflated into this view itself, so the lookups
     * that follow find this LinearLayout's own children.
     */
    private void init() {
        // set orientation
        setOrientation(LinearLayout.HORIZONTAL);

        // inflate
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_planepopupview, this);

        // set up listeners
        mFlipButton = findViewById(R.id.planeview_flip);
        // The popup is removed right away on the click, while the flip is queued on the surface to
        // run among its queued events.
        mFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close popup
                mViewer3D.removePlanePopup();

                // flip plane in 3d navigator
                mSurface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mViewer.getNavigation().flip();
                    }
                });
            }
        });

        mTurnOffButton = findViewById(R.id.planeview_turnoff);
        mTurnOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // close popup
                mViewer3D.removePlanePopup();

                // turn off plane and hide plane button
                mSurface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Turning the plane off and hiding the plane button run in one queued
                        // task, so they execute back to back in this order.
                        mViewer.getNavigation().turnOff();
                        mViewer.getNavigation().hidePlaneButton();
                    }
                });
            }
        });

        // create change blonde and add listener
        mChangeBlondeButton = (TextView) findViewById(R.id.planeview_changeblonde);
        // The label is chosen once, when the popup is built: the off string while the engine
        // reports blonde mode, the on string otherwise. Every click removes the popup, so the
        // label is not updated afterwards.
        mChangeBlondeButton.setText(BIMxEngine.IsInBlondeMode() ? getContext()
                .getString(R.string.planeview_off) : getContext().getString(R.string.planeview_on));
        mChangeBlondeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // close popup
                mViewer3D.removePlanePopup();

                // change blonde
                mSurface.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mViewer.getNavigation().changeBlonde();
                    }
                });

            }
        });
    }
}
