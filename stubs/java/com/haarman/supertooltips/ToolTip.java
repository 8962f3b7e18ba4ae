// Stand-in for com.haarman.supertooltips.ToolTip, the tooltip description of a SuperToolTips fork
// that is not served (the served com.nhaarman.supertooltips 3.0.0 lacks the side arrow, shadow
// switch, X offset and placement members used here). Placement, as ToolTipView applies it:
// - side arrow mode (the default): beside the anchor, right of it when there is room, else left,
//   centred on it vertically; the tall marker, zone and element popups use it;
// - otherwise centred under the anchor (setNeedToOverrideShowBelow(true), the default), or above
//   it when it fits there (setNeedToOverrideShowBelow(false) or
//   enableTopPlacementWithSideArrowMode(true)), else under it.
// The X offset is added to the computed X.
package com.haarman.supertooltips;

import android.view.View;

public class ToolTip {

    View mContentView;
    int mColor;
    boolean mShadow;
    boolean mSideArrow = true;
    boolean mTopPlacement;
    boolean mNeedToOverrideShowBelow = true;
    int mXOffset;

    public ToolTip withContentView(View view) {
        mContentView = view;
        return this;
    }

    public ToolTip withColor(int color) {
        mColor = color;
        return this;
    }

    public ToolTip withShadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    public ToolTip enableSideArrow(boolean enable) {
        mSideArrow = enable;
        return this;
    }

    public ToolTip enableTopPlacementWithSideArrowMode(boolean enable) {
        mTopPlacement = enable;
        return this;
    }

    public ToolTip setNeedToOverrideShowBelow(boolean override) {
        mNeedToOverrideShowBelow = override;
        return this;
    }

    public ToolTip withXOffset(int xOffset) {
        mXOffset = xOffset;
        return this;
    }

    public int getXOffset() {
        return mXOffset;
    }
}
