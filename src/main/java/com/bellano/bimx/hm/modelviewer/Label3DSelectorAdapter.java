package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellano.bimx.R;

import java.util.ArrayList;

/**
 * Adapter for a listview that holds Label3DInfo objects created by clicking on the Floor plan widget label.
 */
public class Label3DSelectorAdapter extends BaseAdapter {
	
	/**
	 * Static, so the budget of 20 error lines is shared by every adapter instance for the life of
	 * the process.
	 */
	private static int MAX_ERROR_LOG = 20; // we don't want to flood the log, this value is decremented below for each error message output 
	
    private Context mContext;
    /**
     * Items of other Label3DInfo subclasses are drawn with a background but get no text or click
     * handler.
     */
    private ArrayList<Label3DInfo> mLabels; // the content of this listview, i.e mimic the label objects in selection (Label3DZoneInfo) 
                                            // or the selection count (Label3DSelectionInfo)
    private LayoutInflater mInflater;
    private Label3DSelectorListener mListener; // parent view, needed for selecting callback
    
    /** Construct the adapter
     * Note: any empty list may be created and its content filled later
     * @param context context, can not be null
	 * @param objects any list of Label3DInfo derived objects, may be empty
	 * @param listener selecting callback
     */
    public Label3DSelectorAdapter(Context context, ArrayList<Label3DInfo> objects, Label3DSelectorListener listener) {
        mContext = context;
        mLabels = objects;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Set new data without having to recreate the adapter.
     */
    public void setData(ArrayList<Label3DInfo> objects) {
        // Only swaps the reference; callers must call notifyDataSetChanged themselves for the list
        // to refresh.
        mLabels = objects;
    }
    
    @Override
    public int getCount() {
    	// Guards against a null list passed to the constructor or setData; getItem and getView do
    	// not have this guard.
    	if (mLabels == null) {
    		return 0;
    	}
        return mLabels.size();
    }

    @Override
    public Object getItem(int position) {
        return mLabels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, so callers should not rely on item ids to tell rows
        // apart.
        return 0;
    }

    /** Check if types (classes in our case) of two items in the list are the same
     * Used for the background drawables grouping similar items,
     * its corner is rounded for pairs in the edge of similar sequences
     * @param index1 the item to compare
     * @param index2 the other item to compare
     * @return false if any index is outside list range
     * @return true if classes of selected label objects are the same, false otherwise
     */
    private boolean isSameTypeByIndex(int index1, int index2) {
    	
    	// Neighbour checks run off both ends of the list, so out-of-range indices count as "not
    	// similar" instead of throwing.
    	if (index1 >= 0 && index2 >= 0 &&
    			index1 < mLabels.size() && index2 < mLabels.size()) { // index check
	    	Label3DInfo label3DInfo1 = mLabels.get(index1);
	    	Label3DInfo label3DInfo2 = mLabels.get(index2);
    		// Compares exact runtime classes, so a subclass is a different group from its parent.
    		return (label3DInfo1.getClass().getCanonicalName().equals(label3DInfo2.getClass().getCanonicalName()));
    	}
    	return false;
    }

    @SuppressWarnings("deprecation")
	private void setDrawable(final View theView, int theIndex) {
    	final TextView label3dListName = (TextView) theView.findViewById(R.id.label3d_name);
        // Neighbours decide which rounded-corner background is used, so a group of same-type items
        // reads as one block.
        boolean isTopSimilar = isSameTypeByIndex(theIndex, theIndex - 1);
        boolean isBottomSimilar = isSameTypeByIndex(theIndex, theIndex + 1);

        final int version = Build.VERSION.SDK_INT;
        final Resources res = theView.getContext().getResources();
        
        Drawable drawable;
        if (isTopSimilar && isBottomSimilar) { // inner items in a list of similar objects
            drawable = res.getDrawable(R.drawable.viewer3d_bimelement_view_bgcolor_neither);
            // setBackground exists only from Jelly Bean on; older versions need the deprecated
            // call.
            if (version < Build.VERSION_CODES.JELLY_BEAN) {
            	label3dListName.setBackgroundDrawable(drawable);
            } else {
                label3dListName.setBackground(drawable);
            }
        } else if (isTopSimilar) { // the last one in a sequence
        	drawable = (res.getDrawable(R.drawable.viewer3d_bimelement_view_bgcolor_bottom));
            if (version < Build.VERSION_CODES.JELLY_BEAN) {
                label3dListName.setBackgroundDrawable(drawable);
            } else {
            	label3dListName.setBackground(drawable);
            }
        } else if (isBottomSimilar) { // the first one in a sequence
        	drawable = res.getDrawable(R.drawable.viewer3d_bimelement_view_bgcolor_top);
            if (version < Build.VERSION_CODES.JELLY_BEAN) {
            	label3dListName.setBackgroundDrawable(drawable);
            } else {
            	label3dListName.setBackground(drawable);
            }
        } else { // items without similar neighbours
        	drawable = res.getDrawable(R.drawable.viewer3d_bimelement_view_bgcolor_topbottom);
            if (version < Build.VERSION_CODES.JELLY_BEAN) {
            	label3dListName.setBackgroundDrawable(drawable);
            } else {
                label3dListName.setBackground(drawable);
            }
        }

        View listDivider = theView.findViewById(R.id.label3d_list_divider);

        // add spacing between groups of similar selection
        if (isBottomSimilar) {
        	// Raw pixel heights: a thin 2 px gap inside a group, a 30 px gap before the next group
        	// or the end of the list.
        	listDivider.getLayoutParams().height = 2;
        } else {
        	listDivider.getLayoutParams().height = 30;
        }
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        
    	View view = convertView;
        // A recycled view keeps its old click listener and tag until they are overwritten below.
        if (convertView == null) { // create new item if possible
            view = mInflater.inflate(R.layout.label3d_selector_item, null); // layout is created in xml
        }
        final Label3DInfo label3dInfo = mLabels.get(position); // may require instanceof check
    	TextView label3dListName = (TextView) view.findViewById(R.id.label3d_name);
        
        setDrawable(view, position);

        if (label3dInfo instanceof Label3DZoneInfo) {
        	final Label3DZoneInfo label3dZoneInfo = (Label3DZoneInfo) label3dInfo;
        	label3dListName.setText(label3dZoneInfo.getName());
        	
        	// The guid is stored on the view so the click handler reads the row's current item,
        	// not the one bound when the listener was made.
        	view.setTag(R.id.label3d_guid_text_id, label3dZoneInfo.getGuid());
        	view.setOnClickListener(new View.OnClickListener() { // anonymous listener to keep it as simple as possible here
    			public void onClick(View view) {
    				final TextView label = (TextView) view.findViewById(R.id.label3d_name);
    				final String guid = (String) view.getTag(R.id.label3d_guid_text_id);
    				if (mListener != null) {
    					// Looked up again at click time because the list may have been replaced
    					// since this row was bound.
    					final Label3DZoneInfo label3DZoneInfo = lookUpLabel3DZoneInfoByGuid(guid);
	    					if (label3DZoneInfo != null) {
			    				Rect rect = new Rect();
			    				rect.top = view.getTop();
			    				rect.left = view.getLeft();
			    				View padding = view.findViewById(R.id.label3d_listlayout2);
			    				// Uses the size of the inner layout so the popup is placed around
			    				// the clicked label only.
			    				rect.bottom = rect.top + padding.getHeight(); // we need the size of the clicked label, not the whole listview
			    				rect.right = rect.left + padding.getWidth();
		
			    				mListener.onLabel3DSelect(label3DZoneInfo, rect, label);
	    					} else {
	    						logLocalError("failed to find label with specific guid (" + guid + ") --- " + mLabels);
	    					}
    				}
    			} // onClick()
    		}); // inline OnClickListener implementation
        }  else if (label3dInfo instanceof Label3DSelectionInfo) {
        	final Label3DSelectionInfo label3dSelectionInfo = (Label3DSelectionInfo) label3dInfo;
        	label3dListName.setText(label3dSelectionInfo.getLabelText());
        	
        	view.setOnClickListener(new View.OnClickListener() { // anonymous listener to keep it as simple as possible here
    			public void onClick(View view) {
    				if (mListener != null) {
	    				Rect rect = new Rect();
	    				rect.top = view.getTop();
	    				rect.bottom = view.getBottom();
	    				rect.left = view.getLeft();
	    				rect.right = view.getRight();
	
	    				// This listener captures the item and text view at bind time, unlike the
	    				// zone branch, which looks the item up by guid.
	    				mListener.onLabel3DSelect(label3dSelectionInfo, rect, label3dListName);
	    			}
    			} // onClick()
    		}); // inline OnClickListener implementation
        	
        } // no else, not supported yet
        
        return view; // the fanciness is in xml implementation, not here
    }

    /**
     * Look for Label3DZoneInfo object in internal list that has a given guid.
     * @param guid (not null or empty), this guid will be used to look for required object and the method finishes at first hit
     * @return first object if found, NULL if not found
     */
    private Label3DZoneInfo lookUpLabel3DZoneInfoByGuid(final String guid) {
    	// Empty or null guid ends the search early and logs, so the caller gets null.
    	if (guid == null || guid.length() == 0) {
    		logLocalError("lookUpLabel3DZoneInfoByGuid: guid parameter missing");
    		return null;
    	}
    	Label3DZoneInfo retVal = null;
    	if (mLabels == null) {
    		logLocalError("lookUpLabel3DZoneInfoByGuid: no labels created");
    		return retVal;
    	}
    	
    	for (final Label3DInfo label3dInfo : mLabels) {
    		if (label3dInfo instanceof Label3DZoneInfo) {
    			final Label3DZoneInfo label3dZoneInfo = (Label3DZoneInfo) label3dInfo;
    	    	// The first matching zone wins, so duplicate guids always resolve to the earliest
    	    	// entry.
    	    	if (label3dZoneInfo.getGuid().equals(guid)) {
    	    		retVal = label3dZoneInfo;
    				break;
    	    	}
    		} // if instanceof Label3DZoneInfo
    	} // for
    	return retVal;
    }

    private void logLocalError(String theMsg) {
    	if (MAX_ERROR_LOG > 0) {
    		// The counter is decremented before printing, so the first message says 19 more and
    		// the 20th says 0.
    		Log.e(this.getClass().getSimpleName(), "ERROR: " + theMsg + 
    				" (#" + (--MAX_ERROR_LOG) + " more to go before suppressing output from this class)");
    	}
    }

}
