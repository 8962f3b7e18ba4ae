/*
 * Scrollable list that shows the top-level rows of a cell data tree as stacked views and passes
 * row events on to one listener. To jump to an item by ID it clears the selection, and then the
 * tree numbers the visible rows and calls back with the matching row's number. The view then
 * notifies the listener and runs an eased scroll to that row's offset on a background thread. Each
 * scroll step is posted to the UI thread.
 */
package com.bellano.bimx.hm.hdindexbrowser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class HDIndexBrowserView extends ScrollView {

    private LinearLayout mContent;
    private HDBrowserCellData mData;
    private HDIndexBrowserListener mListener = null;

    public HDIndexBrowserView(Context context) {
        super(context);
        init();
    }

    public HDIndexBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HDIndexBrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor goes through here, so the single vertical content layout always exists
     * before setData adds rows to it.
     */
    private void init() {
        mContent = new LinearLayout(this.getContext());
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(mContent);
    }

    /**
     * Replaces all rows. Only the children of data get views, and the root cell itself gets none.
     */
    public void setData(HDBrowserCellData data) {
        mContent.removeAllViews();
        mData = data;
        // Spreads this view through the whole tree so that scrollToItem can call back to
        // scrollDownToItemByCount.
        mData.setBrowserView(this);

        for (int i = 0; i < data.childrenCount(); i++) {
            View v = data.childAtIndex(i).getView(getContext());
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mContent.addView(v);

        }
    }

    public HDBrowserCellData getData() {
        return mData;

    }

    /**
     * Returns a new list holding the top-level cells, so adding to or removing from it leaves the
     * tree unchanged.
     */
    public ArrayList<HDBrowserCellData> getIndexData() {
        ArrayList<HDBrowserCellData> indexData = new ArrayList<HDBrowserCellData>();
        for (int i = 0; i < mData.childrenCount(); i++) {
            indexData.add(mData.childAtIndex(i));
        }

        return indexData;
    }

    public void setListener(final HDIndexBrowserListener l) {
        mListener = l;
    }


    /**
     * This and the other on... methods pass the event to the listener and drop it when no listener
     * is set.
     */
    public void onPublisherItemSelected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onPublisherItemSelected(data);
        }
    }

    public void onFolderDeselected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onFolderDeselected(data);
        }
    }

    public void onFolderSelected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onFolderSelected(data);
        }
    }

    public void onPublisherItemDeselected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onPublisherItemDeselected(data);
        }
    }

    public void on3DObjectSelected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.on3DObjectSelected(data);
        }
    }

    public void onLockedFavouriteSelected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onLockedFavouriteSelected(data);
        }
    }

    public void onFavouriteSelected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onFavouriteSelected(data);
        }
    }

    public void onFavouriteDeselected(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onFavouriteDeselected(data);
        }
    }

    public void onPublisherItemOpen(final HDBrowserCellData data) {
        if (mListener != null) {
            mListener.onPublisherItemOpen(data);
        }
    }

    public void refresh() {
        mData.refresh();
    }

    /**
     * Clears the old selection first, so after the search only the matching row and its ancestors
     * stay selected.
     */
    public void setSelectBackByBXGuid(BXGuid destination) {
        mData.clearSelected();
        mData.scrollToItem(destination);
    }

    public int getCurrenctIndexInTree(HDBrowserCellData cellData) {

        for (int i = mData.childrenCount() -1; i > -1; i--) {
        }

        return 0;
    }

    /**
     * searchCounter is the 1-based visible row number from the cell data tree. 3D objects are
     * reported through a different callback than other items, and the scroll then starts.
     */
    public void scrollDownToItemByCount(int searchCounter, final HDBrowserCellData data) {

        if(data.isIs3DObject()){
            this.on3DObjectSelected(data);
        }else{
            this.onPublisherItemSelected(data);
        }

        final int publisherViewHeight = (int) getResources().getDimension(R.dimen.hdbrowser_publisher_view_height);
        // Each row is one publisher view high, so row 1 is offset 0 and row 3 is two rows down.
        final int position = (searchCounter - 1)*publisherViewHeight;
        new ScrollThread(this, searchCounter, 0, position).start();
    }

    /**
     * Animates the scroll with a quarter sine ease, so movement starts fast and slows as it nears
     * the target.
     */
    private static class ScrollThread extends Thread {

        private int iterations = 30;

        private final int mStart;
        private final int mDiff;
        private final ScrollView mLayout;
        private final int mPos;

        public ScrollThread(final ScrollView layout, final int pos, final int start, final int diff) {
            mStart = start;
            mDiff = diff;
            mLayout = layout;
            mPos = pos;
        }

        @Override
        public void run() {
            super.run();
            float step = 90.0f / iterations;

            // Runs iterations + 1 steps (31 by default) with 20 ms sleeps, about 0.6 s in total.
            // Each step adds 3 degrees, so with a target of 300 px step 15 scrolls to 300 *
            // sin(45°) ≈ 212 px and the last step lands on 300.
            for (int i = 0; i <= iterations; i++) {
                final float sinStep = (float) Math.sin(Math.toRadians(i * step)) * mDiff;

                // scrollTo is posted because this loop runs off the UI thread, and views should be
                // changed on the UI thread.
                mLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mLayout.scrollTo(0, (int) (mStart + sinStep));
                    }
                });

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
