/*
 * Builds the popup in which the user picks which measurable drawing, or plain paper, measurements
 * refer to. init inflates the layout, loads the layout thumbnail and the drawing list from the
 * delegate, sizes the preview, and wires the list to a DrawingListAdapter. The adapter holds the
 * selected row: rows 0 to n-1 are the delegate's drawings and row n is an extra paper row.
 * Choosing a row passes the drawing index, or -1 for paper, back to the delegate, refreshes the
 * radio buttons and redraws the drawing's outline over the preview thumbnail. The view's context
 * must be a ViewerActivity, since the done button and the preview sizing both cast it.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.ZoomRectImageView;
import com.bellano.bimx.utils.GSBitmap;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;

public class MeasureDrawingSelectorView extends LinearLayout {
    /**
     * Source of the thumbnail, the drawing list and the last drawing index, and receiver of
     * selection changes; each constructor assigns it before init, which reads it at once.
     */
    private MeasureControllerDelegate           mMeasureControllerDelegate = null;
    private ArrayList<DrawingData>              mDrawingDataArray       = null;
    private ListView                            mDrawingListView        = null;
    private ZoomRectImageView                   mPreviewImageView       = null;
    /**
     * Kept so that each selection can wrap the same thumbnail in a GSBitmap when drawing the
     * highlight rect; may be null.
     */
    private Bitmap                              mThumbnailBitmap        = null;
    private View                                mPreviewImageInnerShadowView = null;
    private static final String                 LOG_TAG                 = "MeasureDrawingSelectorView";

    public MeasureDrawingSelectorView(Context context, MeasureControllerDelegate measureControllerDelegate) {
        super(context);
        mMeasureControllerDelegate = measureControllerDelegate;
        init();
    }

    public MeasureDrawingSelectorView(Context context, AttributeSet attrs, MeasureControllerDelegate measureControllerDelegate) {
        super(context, attrs);
        mMeasureControllerDelegate = measureControllerDelegate;
        init();
    }

    public MeasureDrawingSelectorView(Context context, AttributeSet attrs, int defStyle, MeasureControllerDelegate measureControllerDelegate) {
        super(context, attrs, defStyle);
        mMeasureControllerDelegate = measureControllerDelegate;
        init();
    }

    public MeasureControllerDelegate getMeasureControllerDelegate() {
        return mMeasureControllerDelegate;
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_measuredrawingselectorview, this);

        // Done button
        final TextView doneButton = (TextView) findViewById(R.id.drawing_selector_done_button);
        // Closing goes through the activity, so this cast requires the view's context to be a
        // ViewerActivity.
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((ViewerActivity)getContext()).removeDrawingSelectorPopup();
            }
        });

        mDrawingListView = (ListView) findViewById(R.id.measure_drawing_selector_listview);

        mPreviewImageView = (ZoomRectImageView) findViewById(R.id.preview_image);
        mPreviewImageInnerShadowView = findViewById(R.id.preview_image_inner_shadow);
        Bitmap layoutThumbnailBitmap = mMeasureControllerDelegate.getLayoutThumbnailData();
        mThumbnailBitmap = layoutThumbnailBitmap;
        // Without a thumbnail the preview shows a transparent color rather than any earlier image.
        if(layoutThumbnailBitmap != null)
            mPreviewImageView.setImageBitmap(mThumbnailBitmap);
        else
            mPreviewImageView.setImageResource(android.R.color.transparent);

        updatePreviewImageSize();

        // The adapter gets this same list object, so indices in the adapter and in
        // updatePreviewImageDrawingRect refer to the same drawings.
        mDrawingDataArray = mMeasureControllerDelegate.getMeasurableDrawingData();
        mDrawingListView.setAdapter(new DrawingListAdapter(mMeasureControllerDelegate, mDrawingDataArray));
        mDrawingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The adapter handles the whole tap: it stores the row, notifies the delegate,
                // rebinds the rows and refreshes the preview outline.
                DrawingListAdapter adapter = (DrawingListAdapter)mDrawingListView.getAdapter();
                adapter.setSelectedIndex(index);
            }
        });

        // Brings the initial row, taken from the delegate's last drawing index or the paper row,
        // into view when the popup opens.
        int selectedIndex = ((DrawingListAdapter) mDrawingListView.getAdapter()).getSelectedIndex();
        mDrawingListView.setSelection(selectedIndex);
        mDrawingListView.smoothScrollToPosition(selectedIndex);

        // Must run after mDrawingDataArray and the adapter are set, since it reads both to outline
        // the initial selection.
        updatePreviewImageDrawingRect();

        RelativeLayout mainContainer = (RelativeLayout)findViewById(R.id.main_container);
        // An empty listener makes the container clickable, so it absorbs taps instead of letting
        // them reach views behind the popup.
        mainContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume taps on the container
            }
        });
    }

    /**
     * Gives the preview image and its inner shadow overlay the same height so the shadow covers
     * exactly the image.
     */
    private void updatePreviewImageSize() {

        // Starts from the bookmark card preview height; on tablets this value is used unchanged.
        int prefferedSize = BookmarkCardView.getPreviewImageHeight((ViewerActivity) getContext());

        // Not tablet: limit the preview image height to 1/3 of the screen height below the title bar.
        if (!UIUtils.isTablet(getContext())) {

            // Get the space below the title bar and its 1/3th
            int titleBarHeight = getResources().getDimensionPixelSize(R.dimen.drawing_selector_popup_title_bar_padding_top);
            titleBarHeight += getResources().getDimensionPixelSize(R.dimen.drawing_selector_popup_title_text_size);
            titleBarHeight += getResources().getDimensionPixelSize(R.dimen.drawing_selector_popup_title_bar_padding_bottom);
            titleBarHeight += getResources().getDimensionPixelSize(R.dimen.drawing_selector_popup_title_bar_underline_height);
            // The space below the title bar is the screen height minus the four title dimensions
            // summed above; e.g. a 1920 px screen and a 120 px title bar leave 1800, a third of
            // which is 600, so a preferred height of 800 is cut to 600.
            int mainPanelTopSpace = getResources().getDisplayMetrics().heightPixels - titleBarHeight;
            int topOneThirdOfTopSpace = (int) (mainPanelTopSpace * (1.0f/3));

            // If the preview image size is larger than the 1/3th of that space
            if (prefferedSize > topOneThirdOfTopSpace)
                prefferedSize = topOneThirdOfTopSpace;
        }

        // Set the preview image view size
        FrameLayout.LayoutParams previewImageParams = (FrameLayout.LayoutParams) mPreviewImageView.getLayoutParams();
        previewImageParams.height = prefferedSize;
        mPreviewImageView.setLayoutParams(previewImageParams);

        // Set the preview image inner shadow view size
        FrameLayout.LayoutParams previewImageInterShadowParams = (FrameLayout.LayoutParams) mPreviewImageInnerShadowView.getLayoutParams();
        previewImageInterShadowParams.height = prefferedSize;
        mPreviewImageInnerShadowView.setLayoutParams(previewImageInterShadowParams);
    }

    /**
     * Outlines the selected drawing on the preview thumbnail, or clears the outline and thumbnail
     * when the paper row is selected.
     */
    private void updatePreviewImageDrawingRect() {
        DrawingListAdapter adapter = (DrawingListAdapter) mDrawingListView.getAdapter();
        int selectedIndex = adapter.getSelectedIndex();

        // Get the selected drawing data. If "paper" is selected, selectedDrawing stays null and no drawing rect is drawn
        DrawingData selectedDrawing = null;
        // An index equal to the list size is the paper row, so this bound check is what leaves
        // selectedDrawing null for paper.
        if (selectedIndex < mDrawingDataArray.size())   selectedDrawing = mDrawingDataArray.get(selectedIndex);

        // If a drawing has been selected
        if (selectedDrawing != null) {
            // Get the selected drawings relative rect
            float[] rect = selectedDrawing.getRelativeDrawingRect();

            // To draw with the zoom image view we have to change the Y of the rect ([left=x, top=y, right=x, bottom=y])
            float[] convertedRelativeRect = new float[] { rect[0], 1.0f - rect[3], rect[2], 1.0f - rect[1] };

            // Create an array with the selected drawings relative rect
            ArrayList<float[]> rectsArray = new ArrayList<float[]>();
            rectsArray.add(convertedRelativeRect);

            // Set the thumbnail and to trigger its redrawing (inside the setZoomRects method)
            GSBitmap gsBitmap = new GSBitmap(mThumbnailBitmap, "Measure drawing thumbnail");
            mPreviewImageView.setZoomRects(gsBitmap, rectsArray, 1f, 1f);
        }else {
            // Clean the old rects and thumbnail
            mPreviewImageView.setZoomRects(null, null, -1f, -1f);
        }

        // Trigger redrawing
        mPreviewImageView.invalidate();
    }

    /**
     * One row per drawing plus a final paper row; mSelectedIndex equals the drawing count while
     * paper is selected.
     */
    private class DrawingListAdapter extends BaseAdapter {

        private ArrayList<DrawingData>  mDrawingDataArray           = null;
        private int                     mSelectedIndex              = 0;
        private MeasureControllerDelegate mMeasureControllerDelegate =  null;

        public DrawingListAdapter(MeasureControllerDelegate measureControllerDelegate, ArrayList<DrawingData> drawingDataArray) {

            mMeasureControllerDelegate = measureControllerDelegate;
            mDrawingDataArray = drawingDataArray;
            // The delegate's last drawing index picks the initial row; e.g. with three drawings a
            // negative value, meaning no drawing, becomes row 3, the paper row.
            int lastSelectedDrawingIndex =  mMeasureControllerDelegate.getDrawingIndex();

            if (lastSelectedDrawingIndex < 0) {
                // If no drawing was selected set +1 index to select the last item (Paper)
                mSelectedIndex = mMeasureControllerDelegate.getMeasurableDrawingData().size();
            } else {
                mSelectedIndex = lastSelectedDrawingIndex;
            }
        }

        public int getSelectedIndex() {
            return mSelectedIndex;
        }

        /**
         * Selecting a row stores it, tells the delegate, rebinds the rows, scrolls to the row and
         * refreshes the preview outline, in that order.
         */
        public void setSelectedIndex(int selectedIndex) {
            mSelectedIndex = selectedIndex;

            // The delegate receives -1 for the paper row and the drawing index otherwise; e.g.
            // with three drawings, tapping row 3 reports -1 while row 1 reports 1.
            int drawingSelectedIndex    =   -1;

            if (selectedIndex < mDrawingDataArray.size()) {
                drawingSelectedIndex = mSelectedIndex;
            }

            mMeasureControllerDelegate.onDrawingSelectedWithIndex(drawingSelectedIndex);

            // Rebinds the visible rows so the radio images set in getView follow the new
            // mSelectedIndex.
            notifyDataSetChanged();

            mDrawingListView.smoothScrollToPosition(selectedIndex);

            updatePreviewImageDrawingRect();
        }

        // Number of drawings plus the paper item
        @Override
        public int getCount() {
            return ((mDrawingDataArray != null) ? mDrawingDataArray.size() : 0) + 1; // +1 for paper
        }

        // No item objects are provided
        @Override
        public Object getItem(int position) {
            return null;
        }

        // The item id is the position
        @Override
        public long getItemId(int position) {
            return position;
        }

        // Inflate the row view if needed and fill it
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Valid positions run from 0 to the drawing count inclusive, the last being the paper
            // row; any other position yields no view.
            if (position < 0 || position > mDrawingDataArray.size()) {
                return null;
            }

            View view = convertView;

            // Recycled rows are reused as they are, and every field below is set again so no old
            // name, scale or radio image remains.
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                view = layoutInflater.inflate(R.layout.measure_drawing_selector_item_view, null);
            }

            final int itemIndex = position;

            DrawingData drawingData = null;
            // If not last item (paper)
            if (itemIndex < mDrawingDataArray.size()) {
                drawingData = mDrawingDataArray.get(position);
            }

            String drawingName  = "";
            String drawingScale = "";

            if (itemIndex < mDrawingDataArray.size()) {
                drawingName = drawingData.getDrawingName();
                drawingScale = drawingData.getScaleStr();
            } else {
                // The paper row shows a localized label and a fixed 1:1 scale instead of drawing
                // data.
                drawingName = getResources().getString(R.string.measure_drawing_selector_paper);
                drawingScale = "1:1";
            }

            TextView drawingNameTextView = ((TextView)view.findViewById(R.id.drawing_selector_item_drawing_name));
            drawingNameTextView.setText(drawingName);

            TextView drawingScaleTextView = ((TextView)view.findViewById(R.id.drawing_selector_item_drawing_scale));
            drawingScaleTextView.setText(drawingScale);

            ImageView selectionButton = ((ImageView)view.findViewById(R.id.drawing_selector_item_selection_button_image));
            // Only the row matching mSelectedIndex gets the filled radio image; every other row
            // gets the empty one.
            boolean isSelected = (position == mSelectedIndex);
            selectionButton.setImageResource(isSelected ? R.drawable.ms_selected_radio : R.drawable.ms_empty_radio);

            return view;
        }
    }
}
