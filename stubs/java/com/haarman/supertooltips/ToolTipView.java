// Stand-in for com.haarman.supertooltips.ToolTipView of a SuperToolTips fork that is not served
// (see ToolTip): a plain view holding the tooltip's content on its colour, with an elevation
// shadow, no arrow art. Its position is set (as X/Y) when it is first drawn and again by
// applyToolTipPosition.
package com.haarman.supertooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class ToolTipView extends LinearLayout implements ViewTreeObserver.OnPreDrawListener {

    private static final float SHADOW_DP = 6f;

    private ToolTip mToolTip;
    private View mView;
    private int mWidth;

    public ToolTipView(Context context) {
        super(context);
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    void setToolTip(ToolTip toolTip, View view) {
        mToolTip = toolTip;
        mView = view;
        setBackgroundColor(toolTip.mColor);
        setElevation(toolTip.mShadow ? SHADOW_DP * getResources().getDisplayMetrics().density : 0f);
        if (toolTip.mContentView != null) {
            addView(toolTip.mContentView);
        }
    }

    public ToolTip getToolTip() {
        return mToolTip;
    }

    @Override
    public boolean onPreDraw() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        applyToolTipPosition(false);
        return true;
    }

    /**
     * Places the tooltip at its anchor. With keepWidth the width taken at the last placement is
     * used, so that while the content is resized only the tooltip's X offset moves it.
     */
    public void applyToolTipPosition(boolean keepWidth) {
        View parent = (View) getParent();
        if (parent == null || mView == null) {
            return;
        }
        if (!keepWidth) {
            mWidth = getWidth();
        }
        int height = getHeight();

        int[] anchorPos = new int[2];
        mView.getLocationInWindow(anchorPos);
        int[] parentPos = new int[2];
        parent.getLocationInWindow(parentPos);
        int anchorX = anchorPos[0] - parentPos[0];
        int anchorY = anchorPos[1] - parentPos[1];

        int x;
        int y;
        if (mToolTip.mSideArrow) {
            x = anchorX + mView.getWidth();
            if (x + mWidth > parent.getWidth()) {
                x = anchorX - mWidth;
            }
            y = anchorY + mView.getHeight() / 2 - height / 2;
        } else {
            x = anchorX + mView.getWidth() / 2 - mWidth / 2;
            int aboveY = anchorY - height;
            boolean showBelow = (mToolTip.mNeedToOverrideShowBelow && !mToolTip.mTopPlacement) || aboveY < 0;
            y = showBelow ? anchorY + mView.getHeight() : aboveY;
        }
        x = Math.max(0, Math.min(x, parent.getWidth() - mWidth));
        y = Math.max(0, Math.min(y, parent.getHeight() - height));

        setX(x + mToolTip.mXOffset);
        setY(y);
    }

    /** Takes the tooltip off the screen and lets go of its content, which can then be shown again. */
    public void remove() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        removeAllViews();
    }
}
