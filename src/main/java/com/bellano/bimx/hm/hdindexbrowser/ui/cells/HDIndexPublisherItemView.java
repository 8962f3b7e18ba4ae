/*
 * Leaf row for a 2D or 3D publisher item. setData rebuilds the row from the cell data and looks
 * the item up in the currently opened document to see whether it is missing. That result picks the
 * icon and text colour, and for available 2D items it enables a favourite toggle. A tap on the row
 * toggles selection and notifies the browser view, while a second tap within 300 ms asks the
 * browser to open the item. mActive records whether the row currently shows as selected, so
 * refresh and the favourite toggle can keep the favourite icon visible on a selected row.
 */
package com.bellano.bimx.hm.hdindexbrowser.ui.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;
import com.bellano.bimx.hm.modelbrowser.UpdateStatus;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.IconTextView;
import com.bellano.bxengine.utility.BXGuid;

public class HDIndexPublisherItemView extends HDBrowserCellView {

    private final LayoutInflater inflater;

    private LinearLayout mPublisherView;
    private TextView mPublisherTitle;
    private IconTextView mPublisherIcon;
    private IconTextView mFavoriteIcon;
    private LinearLayout mFavoriteIconView;
    private LinearLayout mUpdateIconView;
    private TextView mUpdateIcon;
    /**
     * Set in setData; true when no document is open or the document has no item with this object
     * ID. Together with its 3D counterpart, it decides whether a double click may open the item.
     */
    private boolean mIsMissing2D;
    private boolean mIsMissing3D;
    /**
     * Time of the last click counted as a single click, from SystemClock.elapsedRealtime; starting
     * at 0 makes the first click a single click.
     */
    private long mLastClickTime;
    /**
     * True between setSelecteds and clearSelecteds; read by refresh to decide whether a
     * non-favourite icon may be hidden.
     */
    private boolean mActive;
    private View mPaddingView;

    public HDIndexPublisherItemView (Context context) {
        super(context);

        inflater = LayoutInflater.from(context);
        // init already ran once from the base constructor; calling it again here sets the click
        // time to 0 once more.
        init();
    }

    public HDIndexPublisherItemView (Context context, AttributeSet attrs){
        super(context, attrs);

        inflater = LayoutInflater.from(context);
        init();
    }

    public HDIndexPublisherItemView (Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        inflater = LayoutInflater.from(context);
        init();
    }

    @Override
    protected void init(){
        mLastClickTime = 0;
    }

    public void setData(final HDBrowserCellData data) {
        super.setData(data);

        // Clears the previous row so that calling setData again replaces it instead of stacking
        // rows.
        this.removeAllViews();
        mPublisherView = (LinearLayout) inflater.inflate(R.layout.hd_index_publisher_item_view, null, false);
        mPublisherTitle = (TextView) mPublisherView.findViewById(R.id.publisher_Title);

        mPublisherTitle.setText(data.getTitle());
        mPublisherView.setBackgroundResource(R.drawable.layout_cell_background_selector);
        mPublisherIcon = (IconTextView) mPublisherView.findViewById(R.id.publisher_icon);
        mFavoriteIconView = (LinearLayout) mPublisherView.findViewById(R.id.hdbrowser_publisher_favorite_clickview);
        mFavoriteIcon = (IconTextView) mPublisherView.findViewById(R.id.favorite_icon);
        mUpdateIconView = (LinearLayout) mPublisherView.findViewById(R.id.hasupdate_icon_view);
        mUpdateIcon = (TextView) mPublisherView.findViewById(R.id.hasupdate_icon);

        final int margin = 15; //dp

        mPaddingView = mPublisherView.findViewById(R.id.paddingView);
        ViewGroup.LayoutParams paddingViewParams = mPaddingView.getLayoutParams();
        int paddingViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getContext().getResources().getDisplayMetrics());
        // Same indent rule as the folder row: level 1 gets 2 steps of 15 dp, which is 30 dp.
        paddingViewParams.width = data.getLevel()*paddingViewWidth+paddingViewWidth;
        mPaddingView.setLayoutParams(paddingViewParams);

        HyperDocument doc = null;
        PublisherItem2D publisherItem2D = null;
        PublisherItem3D publisherItem3D = null;

        // Lookups happen only with an open document; otherwise both items stay null and the row
        // counts as missing for both kinds.
        ModelManager modelManager = ModelManager.Get();
        if (modelManager.IsDocumentOpened()) {
            doc = modelManager.GetCurrentDocument();
            BXGuid itemGuid = data.getIndexNode().GetObjectID();
            publisherItem3D = doc.Get3DPublisherItem(itemGuid);
            publisherItem2D = doc.Get2DPublisherItem(itemGuid);
        }

        mIsMissing2D = (publisherItem2D == null);
        mIsMissing3D = (publisherItem3D == null);

        // A 3D row is shown as missing when it has no hypermodel name or no 3D item was found; it
        // gets the generic publisher icon and the missing text colour. Available 3D rows get the
        // 3D icon, and 3D rows never get a favourite listener.
        if (data.isIs3DObject()){
            if (data.getDescriptor().hypermodelName == null || mIsMissing3D)
            {
                mPublisherIcon.setup(R.string.ICON_TREE_PUBLISHER, R.string.ICON_TREE_PUBLISHER_SEL);
                mPublisherTitle.setTextColor(getResources().getColor(R.color.publisheritem_missing_textcolor));
            }
            else
            {
                mPublisherIcon.setup(R.string.ICON_TREE_3D, R.string.ICON_TREE_3D_SEL);
            }
        }
        else
        {
            // A missing 2D row only gets the missing text colour; its favourite icon is neither
            // configured nor clickable.
            if (mIsMissing2D)
            {
                mPublisherTitle.setTextColor(getResources().getColor(R.color.publisheritem_missing_textcolor));
            }
            else
            {
                    // When purchased, the favourite icon is shown only for favourites. When not
                    // purchased, the locked icon is set up but hidden, so it can be reached only
                    // after setSelecteds makes it visible.
                    if (data.isPurchased())
                    {
                        mFavoriteIcon.setup(R.string.ICON_TREE_FAVORITE, R.string.ICON_TREE_FAVORITE_SEL);
                        if (data.isFavorite())
                        {
                            mFavoriteIconView.setVisibility(VISIBLE);
                            mFavoriteIcon.setActive(true);
                        }
                        else {
                            mFavoriteIcon.setActive(false);
                            mFavoriteIconView.setVisibility(GONE);
                        }
                    }
                    else
                    {
                        mFavoriteIcon.setup(R.string.ICON_TREE_FAVORITE_LOCKED, R.string.ICON_TREE_FAVORITE_LOCKED);
                        mFavoriteIconView.setVisibility(GONE);
                    }


                // When purchased, each tap flips the favourite flag and reports the change.
                // Unfavouriting hides the icon only on an unselected row, because a selected 2D
                // row keeps it visible. When not purchased, the tap is reported as a locked
                // favourite instead.
                mFavoriteIconView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HDBrowserCellData cellData = getData();
                        if (cellData.isPurchased())
                        {
                            if (cellData.isFavorite())
                            {
                                cellData.setFavorite(false);
                                mFavoriteIcon.setActive(false);
                                if (!cellData.isSelected()) mFavoriteIconView.setVisibility(GONE);
                                if (cellData.getBrowserView() != null)
                                    cellData.getBrowserView().onFavouriteDeselected(cellData);
                            }
                            else
                            {
                                mFavoriteIcon.setActive(true);
                                mFavoriteIconView.setVisibility(VISIBLE);
                                cellData.setFavorite(true);
                                if (cellData.getBrowserView() != null)
                                    cellData.getBrowserView().onFavouriteSelected(cellData);
                            }
                        }
                        else
                        {
                            if (cellData.getBrowserView() != null)
                                cellData.getBrowserView().onLockedFavouriteSelected(cellData);
                        }
                    }
                });
            }

            // Every 2D row gets the publisher icon, missing or not.
            mPublisherIcon.setup(R.string.ICON_TREE_PUBLISHER, R.string.ICON_TREE_PUBLISHER_SEL);
        }

        mPublisherView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HDBrowserCellData cellData = getData();
                // Selection flips before the timing test, so a double click flips it twice. For
                // example, a click at 1000 ms selects the row and reports it, and sets the last
                // click time to 1000. A click at 1200 ms is 200 < 300, so it deselects silently
                // and asks to open. mLastClickTime stays 1000, so a click at 1250 also counts as a
                // double click.
                cellData.setSelected(!cellData.isSelected());

                // a second click within 300 ms opens the item
                long clickTime = SystemClock.elapsedRealtime();
                if(clickTime - mLastClickTime < 300)
                {
                    // Opens only when the item of the row's own kind exists and a browser view is
                    // set.
                    if (((cellData.isIs3DObject() && !mIsMissing3D) || (!cellData.isIs3DObject() && !mIsMissing2D)) && cellData.getBrowserView() != null)
                        cellData.getBrowserView().onPublisherItemOpen(cellData);
                }
                else
                {
                    mLastClickTime = clickTime;
                    if (cellData.isSelected())
                    {
                        if (cellData.isIs3DObject()) {
                            if (cellData.getBrowserView() != null)
                                cellData.getBrowserView().on3DObjectSelected(cellData);
                        }
                        else {
                            if (cellData.getBrowserView() != null)
                                cellData.getBrowserView().onPublisherItemSelected(cellData);
                        }
                    }
                    else
                    {
                        if (cellData.getBrowserView() != null)
                            cellData.getBrowserView().onPublisherItemDeselected(cellData);
                    }


                }
            }
        });

        // Restores the selected look, including the highlight, when the data was already selected
        // before this row was built.
        if(data.isSelected()){
            setSelecteds();
            setBackgroundColor(true);
        }

        // The update marker shows for any status other than no change; otherwise it keeps the
        // layout's visibility.
        if (data.getIndexNode().GetUpdateStatus() != UpdateStatus.UpdateStatus_NoChange) {
            mUpdateIconView.setVisibility(VISIBLE);
        }

        this.addView(mPublisherView);
    }

    /**
     * Shows the favourite icon afterwards only for favourites. This also runs for 3D rows, whose
     * favourite icon was never configured in setData.
     */
    public void clearSelecteds() {
        mActive = false;
        mPublisherIcon.setActive(false);
        mPublisherTitle.setSelected(false);
        setBackgroundColor(false);
        mPublisherTitle.setTypeface(null, Typeface.NORMAL);
        if (getData().isFavorite())
        {
            mFavoriteIcon.setActive(true);
            mFavoriteIconView.setVisibility(VISIBLE);
        }
        else
        {
            mFavoriteIcon.setActive(false);
            mFavoriteIconView.setVisibility(GONE);
        }
    }

    /**
     * A selected 2D row always shows its favourite view, active only when it is a favourite. The
     * background is left to setBackgroundColor, as in setData.
     */
    public void setSelecteds() {
        mActive = true;
        mPublisherIcon.setActive(true);
        mPublisherTitle.setSelected(true);
        mPublisherTitle.setTypeface(null, Typeface.BOLD);
        HDBrowserCellData cellData = getData();
        if (!cellData.isIs3DObject())
        {
            mFavoriteIcon.setActive(cellData.isFavorite());
            mFavoriteIconView.setVisibility(VISIBLE);
        }
    }

    /**
     * Drives the selector background set in setData through the inner view's selected state.
     */
    public void setBackgroundColor(boolean selected){
        mPublisherView.setSelected(selected);
    }

    /**
     * Re-syncs the favourite icon from the data for 2D rows; a non-favourite icon stays visible
     * while the row is active, matching setSelecteds.
     */
    public void refresh(){
        HDBrowserCellData cellData = getData();
        if (!cellData.isIs3DObject()) {
            if (cellData.isFavorite())
            {
                mFavoriteIcon.setActive(true);
                mFavoriteIconView.setVisibility(VISIBLE);
            }
            else
            {
                mFavoriteIcon.setActive(false);
                if (!mActive) {
                    mFavoriteIconView.setVisibility(GONE);
                }
            }
        }
    }
}
