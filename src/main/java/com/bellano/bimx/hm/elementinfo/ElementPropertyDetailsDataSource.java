/*
 * Feeds the details of one property key to a ListView. The constructor asks ElementPropertiesData
 * for that key's detail blocks and flattens them into a position-keyed map. Each block gives a
 * header row, labelled current or other by its visibility flag, followed by one row per cell. Rows
 * of invisible blocks are marked to show the 3D icon, and getView fills recycled views with the
 * same two-holder scheme as the properties list.
 */
package com.bellano.bimx.hm.elementinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;
import java.util.HashMap;

public class ElementPropertyDetailsDataSource extends BaseAdapter
{

    public static class RowInfo {
        public RowType  type;
        public int      position;

        public String   label;

        public String   value;
        public String   unit;
        public BXGuid   pubItemId;

        /**
         * True for cells whose block is not visible; getView shows the 3D icon only then.
         */
        public boolean  hasGoto3D;

        public RowInfo(RowType type, int position) {
            this.type = type;
            this.position = position;
        }
    }

    public enum RowType {
        sectionHeader,
        item
    }
    
	private final Context mContext;
	private LayoutInflater mInflater;
	private ElementPropertiesData mData;
    /**
     * Fetched once in the constructor; later changes in the native store are not seen by this
     * adapter.
     */
    private ArrayList<ElementPropertyDetailsBlockData> mDetailsData;
    private String mKey;
    private HashMap<Integer, RowInfo> mRowInfo;

    public ElementPropertyDetailsDataSource(Context context, String key, ElementPropertiesData data)
	{
        int n = 0;

		mContext = context;
		mKey = key;
		mData = data;
        mDetailsData = mData.getDetailsData(mKey);

        mInflater = LayoutInflater.from(mContext);

        mRowInfo = new HashMap<Integer, RowInfo>();
        // size is called directly, so getDetailsData must return a list here, even an empty one.
        n = mDetailsData.size();
        int rowIndex = 0;
        for (int i = 0; i < n; ++i) {
            RowInfo sectionHeader = new RowInfo(RowType.sectionHeader, rowIndex++);
            mRowInfo.put(sectionHeader.position, sectionHeader);

            // The header text depends only on the visibility flag, so two visible blocks get the
            // same header.
            int stringID = mDetailsData.get(i).isVisible() ? R.string.element_property_details_current : R.string.element_property_details_other;
            sectionHeader.label = mContext.getResources().getString(stringID);

            ArrayList<ElementPropertyDetailsCellData> cells = mDetailsData.get(i).getCellData();
            // A block with a null cell list still gets its header, followed by no item rows.
            int m = cells == null ? 0 : cells.size();
            for (int j = 0; j < m; ++j) {
                // Blocks [visible, 2 cells] and [hidden, 1 cell] give a header at 0, items at 1
                // and 2 without the icon, a header at 3, and an item at 4 with the icon.
                RowInfo item = new RowInfo(RowType.item, rowIndex++);
                mRowInfo.put(item.position, item);

                ElementPropertyDetailsCellData cellData = cells.get(j);
                item.pubItemId = cellData.getPubItemID();
                item.label = cellData.getPubItemTitle();
                item.value = cellData.getValue();
                item.unit = cellData.getUnit();

                // Copied into every cell row, since getView has only the RowInfo to decide on the
                // icon.
                item.hasGoto3D = !mDetailsData.get(i).isVisible();
            }
        }
	}

	@Override
	public int getCount()
	{
			return mRowInfo.size();
	}

	@Override
	public RowInfo getItem(int position)
	{
		return mRowInfo.containsKey(position) ? mRowInfo.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
        View view = convertView;
        RowInfo info = getItem(position);

        if (info != null) {
            switch (info.type) {
                case sectionHeader: {
                    ElementPropertyDetailsDataSource.RowSectionViewHolder holder = null;
                    if (view == null) {
                        view = mInflater.inflate(R.layout.element_properties_section_header, parent, false);
                        holder = new ElementPropertyDetailsDataSource.RowSectionViewHolder(view);
                        view.setTag(holder);
                    } else {
                        // The cast holds because getItemViewType keeps header and item views apart
                        // when ListView recycles them.
                        holder = (ElementPropertyDetailsDataSource.RowSectionViewHolder)view.getTag();
                    }

                    holder.title.setText(info.label);

                    if (info.label == null || info.label.isEmpty()) {
                        holder.underline.setVisibility(View.GONE);
                    }
                }
                break;
                case item: {
                    ElementPropertyDetailsDataSource.RowItemViewHolder holder = null;
                    if (view == null) {
                        view = mInflater.inflate(R.layout.element_properties_item, parent, false);
                        holder = new ElementPropertyDetailsDataSource.RowItemViewHolder(view);
                        view.setTag(holder);
                    } else {
                        holder = (ElementPropertyDetailsDataSource.RowItemViewHolder)view.getTag();
                    }

                    holder.label.setText(info.label);

                    // A unit is appended after one space only when it is non-empty, as in the
                    // properties list.
                    String displayedText =  info.value;
                    if (info.unit != null && info.unit.length() > 0)
                        displayedText = displayedText + " " + info.unit;

                    holder.value.setText(displayedText);

                    // Set in both directions because a recycled row may come from the other kind
                    // of block.
                    if (info.hasGoto3D)
                        holder.icon3d.setVisibility(View.VISIBLE);
                    else
                        holder.icon3d.setVisibility(View.GONE);
                }
                break;
                default: {
                }
                break;
            }
        }
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		// Positions with no row report IGNORE_ITEM_VIEW_TYPE, so their views are not recycled.
		int result = IGNORE_ITEM_VIEW_TYPE;

		if (mRowInfo.containsKey(position)) {
			RowType type = mRowInfo.get(position).type;
			if (type == RowType.sectionHeader) {
				result = 0;
			} else if (type == RowType.item) {
				result = 1;
			}
		}

		return result;
	}

	private static class RowSectionViewHolder {
		public TextView title;
		public View underline;

		public RowSectionViewHolder(View view) {
			title = (TextView) view.findViewById(R.id.element_properties_section_header_title);
			underline = view.findViewById(R.id.element_properties_section_header_underline);
		}
	}

	private static class RowItemViewHolder {
		public TextView label;
		public TextView value;
		public TextView icon3d;
		public View underline;

		public RowItemViewHolder(View view) {
			label = (TextView) view.findViewById(R.id.element_properties_item_label);
			value = (TextView) view.findViewById(R.id.element_properties_item_value);
			icon3d = (TextView) view.findViewById(R.id.element_properties_item_3d_icon);
			underline = view.findViewById(R.id.element_properties_item_underline);

			// The info and chevron icons are hidden once per holder, since this list never uses
			// them.
			TextView infoIcon = (TextView) view.findViewById(R.id.element_properties_item_info_icon);
			infoIcon.setVisibility(View.GONE);

			TextView chevronIcon = (TextView) view.findViewById(R.id.element_properties_item_chevron_icon);
			chevronIcon.setVisibility(View.GONE);
		}
	}
}
