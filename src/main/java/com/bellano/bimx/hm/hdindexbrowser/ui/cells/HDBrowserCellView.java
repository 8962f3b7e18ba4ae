/*
 * Base row view for the index browser tree. It holds the row's cell data and offers no-op hooks
 * for opening, refreshing and showing selection, which the folder and publisher rows override.
 * Here the selection helpers only toggle the view's own selected state.
 */
package com.bellano.bimx.hm.hdindexbrowser.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;

public abstract class HDBrowserCellView extends LinearLayout {

    private HDBrowserCellData mData;

    public HDBrowserCellView (Context context) {
        super(context);
        init();
    }

    public HDBrowserCellView (Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public HDBrowserCellView (Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from each constructor, so an override runs before the subclass constructor body has
     * assigned that subclass's own fields.
     */
    protected void init() {

    }

    public void openList(boolean open) {

    }

    public void refresh() {

    }

    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    public HDBrowserCellData getData() {
        return mData;
    }

    public void setData(HDBrowserCellData data){
        mData = data;
    }

    public void clearSelecteds() {
        setSelected(false);
    }

    public void setSelecteds() {
        setSelected(true);
    }

    /**
     * Sets a fully transparent background whatever the flag is; the subclasses override this to
     * drive their inner layout's selected state instead.
     */
    public void setBackgroundColor(boolean selected){
        int color = Color.argb(0,0,0,0);
        setBackgroundColor(color);
    }


}
