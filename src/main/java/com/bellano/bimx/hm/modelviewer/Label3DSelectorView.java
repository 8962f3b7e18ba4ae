package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.R;

import java.util.ArrayList;

/**
 * Widget displays a list for selection of individual labels
 * Adapter is held in the view.
 */
public class Label3DSelectorView extends LinearLayout implements Label3DSelectorListener {

	/**
	 * Shared across all selector views, separate from the adapter's own budget.
	 */
	private static int MAX_ERROR_LOG = 20; // we don't want to flood the log, this value is decremented below for each error message output 

    private LayoutInflater mInflater;

    private ArrayList<Label3DInfo> mList; // the label objects we deal with here
    private ListView mListView;

    /**
     * Kept in sync by setData and read in onMeasure to fix the view width; stays 0 until data is
     * set.
     */
    private int mWidestTextView; // caches the width of the widest label text

    private Label3DSelectorAdapter mAdapter;

    private Label3DSelectorListener mListener; // the other component that is the real user of this class
    private Context mContext;

    /** Construct the object
     * @param context context, can not be null
     * @param listener any component implementing the listener, it's called at the end of selection
     */
    public Label3DSelectorView(Context context, Label3DSelectorListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        mInflater = LayoutInflater.from(context);

        init();
    }

    /** calculating the width of the widest label text
     * @param listItems the objects to create labels from
     * @return the width of the widest label text, rounded up
     */
    private int calculateWidestTextView(ArrayList<Label3DInfo> listItems) {
        // Inflates a throwaway row so measurement uses the same typeface and size as the real list
        // items.
        LayoutInflater mLayoutInflater = LayoutInflater.from(getContext());

        TextView textView = (TextView) mLayoutInflater.inflate(R.layout.label3d_selector_item, null)
				.findViewById(R.id.label3d_name);
        Paint paint = new Paint();
        paint.setTypeface(textView.getTypeface());
        paint.setTextSize(textView.getTextSize());

        float widestTextLengthSoFar = 0.0f;
        float tempRowWidth;

        // An empty list yields width 0, so only padding remains.
        for(Label3DInfo info: listItems) {
            tempRowWidth = paint.measureText(info.getLabelText());
            if (tempRowWidth > widestTextLengthSoFar) {
                widestTextLengthSoFar = tempRowWidth;
            }
        }
        // Rounded up so a text width of 120.2 px gets 121 px and is not clipped.
        return (int) Math.ceil(widestTextLengthSoFar);
    }

    /**
     * Set new data without having to recreate the SelectorView.
     */
    public void setData(ArrayList<Label3DInfo> list) {
        mList = list;
        mWidestTextView = calculateWidestTextView(list);
        // A new adapter is made each time, so the list view is rebound and refreshed at once.
        mAdapter = new Label3DSelectorAdapter(getContext(), list, this);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
    }

    /**
     * @return the number of items in the list.
     */
    public int getItemCount() {
        // Never null: init creates an empty list, though setData can replace it with null and this
        // would then throw.
        return mList.size();
    }

    /**
     * Initialize the view
     */
    private void init() {
        // Must run before the adapter setup so the list view can be found.
        mInflater.inflate(R.layout.label3d_selector_view, this);
        mListView = (ListView) findViewById(R.id.label3dselector_list);

        if (mList == null) {
            mList = new ArrayList<Label3DInfo>();
        }

        // define behaviour of list view
        mAdapter = new Label3DSelectorAdapter(getContext(), mList, this);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
    }

    /**
     * Override the onMeasure so that the list width can be set explicitly.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures children with the parent's spec; the second forces the exact
        // content width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth;

        Resources resources = getResources();
        int px1 = resources.getDimensionPixelSize(R.dimen.label3d_list_item_padding);

        // Text plus padding on both sides plus 4 px: width 100 with padding 8 gives 120.
        desiredWidth = mWidestTextView + (2 * px1) + 4;

        super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth,
                MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    /**
     * Forward the event to listener (the actual user of this selector list)
     * @param theLabel3DInfo the Info object selected, usually carries guid or a counter to differentiate from other items
     * @param theClickedArea coordinates of an area to fit the popup around
     * @param theClickedLabelView the view containing the clicked item
     * @see Label3DSelectorAdapter#getView(int, View, android.view.ViewGroup)
     */
    @Override
    public void onLabel3DSelect(final Label3DInfo theLabel3DInfo, final Rect theClickedArea, final View theClickedLabelView) {
    	// A null item or missing listener is logged and dropped rather than forwarded.
    	if (theLabel3DInfo == null) {
    		logLocalError("onLabel3DSelect: invalid label parameter");
            return;
    	}
        if (mListener == null) {
    		logLocalError("onLabel3DSelect: no listener set");
            return;
    	}
        
        mListener.onLabel3DSelect(theLabel3DInfo, theClickedArea, theClickedLabelView);
    }

    /** Forward the labels updated notification to the listener, if any
     */
	@Override
	public void onLabelsUpdated() {
        // No error is logged here when there is no listener, unlike on selection.
        if (mListener != null) {
        	mListener.onLabelsUpdated();
        }
	}

    private void logLocalError(String theMsg) {
    	if (MAX_ERROR_LOG > 0) {
    		Log.e(this.getClass().getSimpleName(), "ERROR: " + theMsg + 
    				" (#" + (--MAX_ERROR_LOG) + " more to go before suppressing output from this class)");
    	}
    }
}
