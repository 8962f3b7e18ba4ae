/*
 * Folder row in the index tree. setData inflates the row, indents it by tree level, shows the open
 * or closed icon and builds child rows into a nested list. A click on the row cycles the open and
 * selected flags on the data and reports the result to the browser view held by that data. setData
 * must run before openList, clearSelecteds or setBackgroundColor, because the inner views they
 * touch are only assigned there.
 */
package com.bellano.bimx.hm.hdindexbrowser.ui.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;
import com.bellano.bimx.utils.IconTextView;

public class HDIndexFolderView extends HDBrowserCellView {

    /**
     * Assigned after the base constructor has already called init, so init must not use it.
     */
    private final LayoutInflater inflater;

    private LinearLayout mPublisherList;
    private LinearLayout mfolderLayout;
    private TextView mfolderTitle;
    private IconTextView mfolderIcon;
    private TextView mUpdateCount;
    private View mPaddingView;

    public HDIndexFolderView (Context context) {
        super(context);

        inflater = LayoutInflater.from(context);
    }

    public HDIndexFolderView (Context context, AttributeSet attrs){
        super(context, attrs);

        inflater = LayoutInflater.from(context);
    }

    public HDIndexFolderView (Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        inflater = LayoutInflater.from(context);
    }

    /**
     * Mirrors the open state into the data as well as the views. Opening builds any missing child
     * rows; closing only hides the list, so child rows already built stay attached for the next
     * open.
     */
    public void openList(boolean open){
        if (open)
        {
            getData().setIsOpened(true);
            mfolderIcon.setup(R.string.ICON_TREE_FOLDER_OPEN, R.string.ICON_TREE_FOLDER_OPEN_SEL);
            mPublisherList.setVisibility(View.VISIBLE);
            if (getData().isSelected())
            {
                mfolderIcon.setActive(true);
            }
            showChildViews();
        }
        else
        {
            getData().setIsOpened(false);
            mfolderIcon.setup(R.string.ICON_TREE_FOLDER, R.string.ICON_TREE_FOLDER_SEL);
            mPublisherList.setVisibility(View.GONE);
        }
    }

    public void setData(final HDBrowserCellData data){
        super.setData(data);

        // Each call inflates a fresh row and appends it to this view without removing earlier
        // children.
        LinearLayout viewFromXml = (LinearLayout)inflater.inflate(R.layout.hd_index_folder_view, null );
        mfolderLayout = (LinearLayout)viewFromXml.findViewById(R.id.folder_layout);
        mfolderTitle = (TextView) viewFromXml.findViewById(R.id.folder_title);
        mPaddingView = viewFromXml.findViewById(R.id.paddingView);

        mfolderTitle.setText(data.getTitle());
        mfolderLayout.setBackgroundResource(R.drawable.layout_cell_background_selector);
        mfolderIcon = (IconTextView) viewFromXml.findViewById(R.id.folder_icon);
        mUpdateCount = (TextView) viewFromXml.findViewById(R.id.folder_update_count);

        mPublisherList = (LinearLayout) viewFromXml.findViewById(R.id.publishers_list);

        // Restores the saved open state; children are built before the list is made visible.
        if (getData().isOpened()){
            mfolderIcon.setup(R.string.ICON_TREE_FOLDER_OPEN, R.string.ICON_TREE_FOLDER_OPEN_SEL);
            showChildViews();
            mPublisherList.setVisibility(View.VISIBLE);
        } else {
            mfolderIcon.setup(R.string.ICON_TREE_FOLDER, R.string.ICON_TREE_FOLDER_SEL);
            mPublisherList.setVisibility(View.GONE);
        }

        // Indent step in dp; level n gets n+1 steps, so level 0 still gets one step.
        final int margin = 15; //dp

        ViewGroup.LayoutParams paddingViewParams = mPaddingView.getLayoutParams();
        // Converts dp to pixels, and the cast truncates the result. For example, at density 2.0
        // one step is 30 px, so level 2 gets 2*30+30 = 90 px.
        int paddingViewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getContext().getResources().getDisplayMetrics());
        paddingViewParams.width = data.getLevel()*paddingViewWidth+paddingViewWidth;
        mPaddingView.setLayoutParams(paddingViewParams);


        mfolderLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Three click states. Open and selected: close and deselect. Open but not
                // selected: select only, keeping the list open and the title normal. Any closed
                // folder, selected or not: open, select, make the title bold, highlight the row
                // and build the children.
                if(getData().isOpened() && getData().isSelected())
                {
                    getData().setIsOpened(false);
                    getData().setSelected(false);
                    mfolderIcon.setup(R.string.ICON_TREE_FOLDER, R.string.ICON_TREE_FOLDER_SEL);
                    mPublisherList.setVisibility(View.GONE);
                    mfolderIcon.setActive(false);
                    mfolderTitle.setTypeface(null, Typeface.NORMAL);
                }
                else
                {
                    if(getData().isOpened() && !getData().isSelected())
                    {
                        getData().setSelected(true);
                        mfolderIcon.setup(R.string.ICON_TREE_FOLDER_OPEN, R.string.ICON_TREE_FOLDER_OPEN_SEL);
                        mfolderIcon.setActive(true);
                        mfolderTitle.setTypeface(null, Typeface.NORMAL);
                    }
                    else
                    {
                        getData().setIsOpened(true);
                        getData().setSelected(true);
                        mfolderIcon.setup(R.string.ICON_TREE_FOLDER_OPEN, R.string.ICON_TREE_FOLDER_OPEN_SEL);
                        mPublisherList.setVisibility(View.VISIBLE);
                        mfolderIcon.setActive(true);
                        mfolderTitle.setTypeface(null, Typeface.BOLD);
                        setBackgroundColor(true);

                        showChildViews();
                    }
                }

                // The browser is told after the flags change, so it sees the new state; without a
                // browser view set, nothing is reported.
                if (getData().isSelected())
                {
                    if (getData().getBrowserView() != null)
                        getData().getBrowserView().onFolderSelected(getData());
                }
                else
                {
                    if (getData().getBrowserView() != null)
                        getData().getBrowserView().onFolderDeselected(getData());
                }

            }
        });

        if( getData().isOpened() ) {
            mPublisherList.setVisibility(View.VISIBLE);
            // This branch runs only when the folder is already selected, so setting the flag again
            // leaves its value unchanged.
            if (!getData().hasSelectedChild() && getData().isSelected())
            {
                data.setSelected(true);
            }
        }

        // The badge is shown only for a positive count; otherwise it keeps whatever visibility the
        // layout gives it.
        if (data.getIndexNode().GetUpdateCount() > 0) {
            mUpdateCount.setText(String.valueOf(data.getIndexNode().GetUpdateCount()));
            mUpdateCount.setVisibility(VISIBLE);
        }

        this.addView(viewFromXml);
    }

    /**
     * On the first build the list is empty, so a row is created for every child. On later calls
     * only children whose data reports no view yet are added, so rows already in the list are not
     * added twice.
     */
    private void showChildViews() {
        if (mPublisherList.getChildCount() == 0) {
            mPublisherList.removeAllViews();
            for(int i = 0; i<getData().childrenCount();i++) {
                HDBrowserCellData cellData = getData().childAtIndex(i);
                HDBrowserCellView cellView = cellData.getView(getContext());
                mPublisherList.addView(cellView);
            }
        } else {
            // only add views for children that don't have one yet
            for(int i = 0; i<getData().childrenCount();i++) {
                HDBrowserCellData cellData = getData().childAtIndex(i);
                if (!cellData.isCellHasView())
                {
                    HDBrowserCellView cellView = cellData.getView(getContext());
                    mPublisherList.addView(cellView);
                }
            }
        }
    }

    /**
     * Resets only the visual selection; the data's selected and opened flags stay as they are.
     */
    public void clearSelecteds() {
        mfolderTitle.setSelected(false);
        mfolderIcon.setActive(false);
        setBackgroundColor(false);
        mfolderTitle.setTypeface(null, Typeface.NORMAL);
    }

    /**
     * Leaves the background alone; the row's highlight is set separately through
     * setBackgroundColor.
     */
    public void setSelecteds() {
        mfolderTitle.setSelected(true);
        mfolderIcon.setActive(true);
        mfolderTitle.setTypeface(null, Typeface.BOLD);
    }

    /**
     * The selector background set in setData reacts to the inner layout's selected state, so this
     * drives the highlight rather than setting a colour.
     */
    public void setBackgroundColor(boolean selected){
        mfolderLayout.setSelected(selected);
    }

    /**
     * Kept empty because it runs from the base constructor, before this class's fields are
     * assigned.
     */
    @Override
    protected void init() {

    }
}
