/*
 * Shows group header strings as expandable groups, with the children of each group taken from a
 * map keyed by that header. getChildView builds only child positions 0 and 1. Position 0 is a text
 * cell. Position 1 is a price button that reports taps through IABListener. onGroupExpanded keeps
 * at most one group open by collapsing the previously expanded one on the ExpandableListView given
 * to the constructor. deleteChild changes the list stored in the caller's map and then redraws.
 */
package com.bellano.bimx.iab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.utils.NetLogger;

import java.util.List;
import java.util.Map;

public class IABAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Called when the price button of a child row is tapped, with the group and child positions
	 * captured when that row was built.
	 */
	public interface IABListener {
		void onItemSelected (int groupPosition, int childPosition);
	}

	// In order to keep tracking the last expanded group position
	private int mLastExpandedGroupPosition = -1;
	private ExpandableListView		mExListView;
	private Context 				mContext;
	private List<String>			mGroupHeaders;
	/**
	 * Held by reference, so changes made by deleteChild are visible to the caller. Every header in
	 * mGroupHeaders needs an entry, because the lookups below call methods directly on the list
	 * that get returns.
	 */
	private final Map<String, List<String>> mRowsHeaders;
	private final LayoutInflater	mInflater;
	private IABListener				mListener;
	
	public IABAdapter(Context context, ExpandableListView exListView, List<String> groupHeaders, Map<String, List<String>> rowsHeaders) {
		super();
		mContext			= context;
		mGroupHeaders 		= groupHeaders;
		mRowsHeaders 		= rowsHeaders;
		mExListView 		= exListView;
		
		mLastExpandedGroupPosition = -1;
		mInflater = LayoutInflater.from(mContext);
	}
	

	@Override
	public int getGroupCount() {
		return mGroupHeaders.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The count is the size of the row list for this position's header. For example, header
		// "A" mapped to two strings gives 2 children.
		return mRowsHeaders.get(mGroupHeaders.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupHeaders.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mRowsHeaders.get(mGroupHeaders.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Children in different groups share ids, because the id is only the child position;
		// hasStableIds returning false tells the list not to rely on ids across data changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A new view is inflated on every call and convertView is ignored, so group rows are never
		// recycled.
		convertView = mInflater.inflate(R.layout.iab_parent_item_view, null);
		final TextView textView = (TextView)convertView.findViewById(R.id.iab_parent_text);
		textView.setText(mGroupHeaders.get(groupPosition));
		
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		final String parentHeaderText = mGroupHeaders.get(groupPosition);
		// Child 0 is the text cell. The NetLogger call runs every time this view is built, not
		// once per expansion.
		if(childPosition==0){
			convertView = mInflater.inflate(R.layout.iab_child_item_view, null);
			NetLogger.StoreItemOpened(parentHeaderText);
			
			final TextView childText = (TextView)convertView.findViewById(R.id.iab_child_text);
			if(childText != null){
				String parentChildText = mRowsHeaders.get(parentHeaderText).get(childPosition);
				childText.setText(parentChildText);
			}
			
			final LinearLayout group = (LinearLayout)convertView.findViewById(R.id.iab_browser_bg_view);
			// The last row of a group gets the bottom background and no separator; every other row
			// gets the middle background with a separator. For a group with 2 rows, size-1 is 1,
			// so child 0 is a middle row and child 1 is the bottom row.
			if((mRowsHeaders.get(parentHeaderText).size() -1) == childPosition){
			
				group.setBackgroundResource(R.drawable.bg_browser_bottom);
				convertView.findViewById(R.id.iab_browser_cell_bottom_separator).setVisibility(View.GONE);
			}else{
				convertView.findViewById(R.id.iab_browser_cell_bottom_separator).setVisibility(View.VISIBLE);
				group.setBackgroundResource(R.drawable.bg_browser_middle);
			}
			
		}
		
		// Child 1 is the price cell. Positions above 1 match neither branch and return convertView
		// as it was passed in.
		if(childPosition==1){
			
			convertView = mInflater.inflate(R.layout.iab_child_item_view2, null);
			
			final Button btn = (Button) convertView.findViewById(R.id.iab_child_price);
			String price = mRowsHeaders.get(parentHeaderText).get(childPosition);
			if(price != null){
				btn.setText(price);
				btn.setVisibility(View.VISIBLE);
				// mListener is read at click time, so a listener set after the row was bound still
				// receives the tap.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mListener != null){
							mListener.onItemSelected(groupPosition, childPosition);
						}
					}
				});
			}else{
				btn.setVisibility(View.GONE);
			}
			
			final LinearLayout group = (LinearLayout)convertView.findViewById(R.id.iab_browser_bg_view);
			if((mRowsHeaders.get(mGroupHeaders.get(groupPosition)).size() -1) == childPosition){
				group.setBackgroundResource(R.drawable.bg_browser_bottom);
				convertView.findViewById(R.id.iab_browser_cell_bottom_separator).setVisibility(View.GONE);
			}else{
				convertView.findViewById(R.id.iab_browser_cell_bottom_separator).setVisibility(View.VISIBLE);
				group.setBackgroundResource(R.drawable.bg_browser_middle);
			}
			
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows themselves are not selectable; the only interaction is the price button.
		return false;
	}
	
	public void setListener (IABListener listener) {
		mListener = listener;
	}
	
	public void deleteChild(int groupPosition, int childPosition){
		// Later children in the same group shift down one index, and notifyDataSetChanged makes
		// the list rebuild its rows.
		mRowsHeaders.get(mGroupHeaders.get(groupPosition)).remove(childPosition);
		notifyDataSetChanged();
	}
	
	@Override
    public void onGroupExpanded(int groupPosition) {
        // -1 means no group has been expanded yet. Expanding the same group again collapses
        // nothing. For example, expanding 0 and then 2 collapses 0 and records 2.
        if( groupPosition != mLastExpandedGroupPosition &&
        		mLastExpandedGroupPosition != -1){
        	mExListView.collapseGroup(mLastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        mLastExpandedGroupPosition = groupPosition;
    }

}
