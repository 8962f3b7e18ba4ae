/*
 * Feeds a list of element properties to a ListView. The constructor flattens everything into a
 * position-keyed map of RowInfo. It puts extension items for the top first, then one header row
 * per block of the info source pubItem followed by that block's property rows, then extension
 * items for the bottom. getView inflates or reuses one of two row layouts per row type through
 * view holders. getItemViewType reports the matching type, so recycled views always carry the
 * expected holder.
 */
package com.bellano.bimx.hm.elementinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.datadetector.LinkifyHelper;
import com.bellano.bimx.extensions.ExtElemInfoItem;
import com.bellano.bimx.extensions.ExtensionManager;

import java.util.HashMap;
import java.util.List;

public class ElementPropertiesDataSource extends BaseAdapter {

	/**
	 * Picks both the row layout and the view type number: sectionHeader is 0 and item is 1.
	 */
	public enum RowType {
		sectionHeader,
		item
	}

	/**
	 * unit and hasMoreInfo are set only for property rows; extension rows keep a null unit and
	 * false.
	 */
	public static class RowInfo {
		public String label;
		public String value;
		public String unit;
		public boolean hasMoreInfo;
		public RowType type;
		public int position;

		public RowInfo(RowType type, int position) {
			this.type = type;
			this.position = position;
		}
	}


	private final Context mContext;
	private LayoutInflater mInflater;
	private ElementPropertiesData mData;
	/**
	 * Keys run from 0 without gaps, so getCount's map size equals the last position plus one.
	 */
	private HashMap<Integer, RowInfo> mRowInfo;
	
	public ElementPropertiesDataSource(Context context, ElementPropertiesData data) {
		mContext = context;
		mData = data;
		
		mInflater = LayoutInflater.from(context);

		mRowInfo = new HashMap<Integer, RowInfo>();
		// One running position is shared by all three loops, so the numbering continues across
		// extension and property rows.
		int idx = 0;

		// Items from Extensions at the top

		List<ExtElemInfoItem> extItems_top = ExtensionManager.getInstance().getElemInfoItemsAtPosition(ExtElemInfoItem.Position.Top);
		for (ExtElemInfoItem extItem : extItems_top) {
			RowInfo item = new RowInfo(RowType.item, idx);
			item.label = extItem.getKey();
			// The key is shown as it is, while the value first goes through the extension
			// manager's variable substitution.
			item.value =ExtensionManager.getInstance().stringBySubstitutingVariablesInString(extItem.getValue());
			mRowInfo.put(item.position, item);
			idx++;
		}

		// Invisible and visible 3d pubItems

		int infoSourcePubItem3dIndex = mData.getInfoSourcePubItem3dIndex();
		// an invalid (negative) infoSourcePubItem3dIndex is skipped
		if (infoSourcePubItem3dIndex >= 0) {
			// With 1 top item and two blocks of 3 and 0 properties, positions are 0 for the
			// extension, 1 for a header, 2 to 4 for the properties, 5 for the second header, and 6
			// onward for bottom items.
			int blockCount = mData.getBlockCount(infoSourcePubItem3dIndex);
		
			for (int i = 0; i < blockCount; i++)
			{
				RowInfo sectionHeader = new RowInfo(RowType.sectionHeader, idx++);
				// The header is stored before its label is set; the map holds the same object, so
				// the later assignment still shows.
				mRowInfo.put(sectionHeader.position, sectionHeader);
				sectionHeader.label = mData.getBlockName(infoSourcePubItem3dIndex, i);

				int propertyCount = mData.getPropertyCount(infoSourcePubItem3dIndex, i);
				
				for (int j = 0; j < propertyCount; j++)
				{
					RowInfo item = new RowInfo(RowType.item, idx++);
					mRowInfo.put(item.position, item);
					ElementProperty property = mData.getProperty(infoSourcePubItem3dIndex, i, j);
					item.label = property.getKey();
					item.value = property.getValue();
					item.unit = property.getUnit();
					// The conflict flag for the key decides whether the row shows the info and
					// chevron icons instead of linkified text.
					item.hasMoreInfo = mData.getConflict(property.getKey());
				}
			}
		}
		
		// Items from Extensions at the bottom
		List<ExtElemInfoItem> extItems_bottom = ExtensionManager.getInstance().getElemInfoItemsAtPosition(ExtElemInfoItem.Position.Bottom);
		for (ExtElemInfoItem extItem : extItems_bottom) {
			RowInfo item = new RowInfo(RowType.item, idx);
			item.label = extItem.getKey();
			item.value =ExtensionManager.getInstance().stringBySubstitutingVariablesInString(extItem.getValue());
			mRowInfo.put(item.position, item);
			idx++;
		}
	}

	@Override
	public int getCount() {
        return mRowInfo.size();
	}

	@Override
	public RowInfo getItem(int position) {
		// Positions outside the map give null, which getView treats as nothing to fill.
		return mRowInfo.containsKey(position) ? mRowInfo.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		RowInfo info = getItem(position);

		if (info != null) {
			switch (info.type) {
				case sectionHeader: {
					RowSectionViewHolder holder = null;
					if (view == null) {
						view = mInflater.inflate(R.layout.element_properties_section_header, parent, false);
						holder = new RowSectionViewHolder(view);
						view.setTag(holder);
					} else {
						// The cast holds because ListView only passes a convertView of the same
						// view type, which getItemViewType ties to the row type.
						holder = (RowSectionViewHolder)view.getTag();
					}

				    holder.title.setText(info.label);

				    // Both branches are needed because a recycled header may have been hidden for
				    // an earlier empty label.
				    if (info.label.length() > 0) {
						holder.title.setVisibility(View.VISIBLE);
						holder.underline.setVisibility(View.VISIBLE);
				    } else {
						holder.title.setVisibility(View.GONE);
						holder.underline.setVisibility(View.GONE);
				    }
				}
				break;
				case item: {
					RowItemViewHolder holder = null;
					if (view == null) {
						view = mInflater.inflate(R.layout.element_properties_item, parent, false);
						holder = new RowItemViewHolder(view);
						view.setTag(holder);
					} else {
						holder = (RowItemViewHolder)view.getTag();
					}

					holder.label.setText(info.label);
					// Height is set to 0 for an empty label and lifted again otherwise, since a
					// recycled view may have shown an empty label before.
					if (info.label.length() == 0) {
						holder.label.setHeight(0);
					} else {
						holder.label.setMinHeight(0);
						holder.label.setMaxHeight(Integer.MAX_VALUE);
					}
					// A value "2.5" with unit "m" shows "2.5 m"; a null or empty unit leaves the
					// value alone.
					String displayedText =  info.value;
					if (info.unit != null && info.unit.length() > 0)
						displayedText = displayedText + " " + info.unit;
					holder.value.setText(displayedText);

					if (info.hasMoreInfo) {
						holder.infoIcon.setVisibility(View.VISIBLE);
						holder.chevronIcon.setVisibility(View.VISIBLE);

						// These undo the text interaction that the other branch sets up, since
						// this view may be recycled from such a row.
						holder.value.setFocusable(false);
						holder.value.setMovementMethod(null);
					} else {
						holder.infoIcon.setVisibility(View.GONE);
						holder.chevronIcon.setVisibility(View.GONE);

						LinkifyHelper.setupTextViewForDataDetection(holder.value);
						
						ExtensionManager.getInstance().addMarkdownLinks(holder.value);
					}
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
		// Must match the two results of getItemViewType, or recycling would mix the two layouts.
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		// Positions with no row report IGNORE_ITEM_VIEW_TYPE, so ListView does not recycle their
		// views.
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
		public TextView infoIcon;
		public TextView chevronIcon;
		public View underline;

		public RowItemViewHolder(View view) {
			label = (TextView) view.findViewById(R.id.element_properties_item_label);
			value = (TextView) view.findViewById(R.id.element_properties_item_value);
			underline = view.findViewById(R.id.element_properties_item_underline);

			TextView goto3D = (TextView) view.findViewById(R.id.element_properties_item_3d_icon);
			// The 3D icon is hidden once per holder, since this list never shows it.
			goto3D.setVisibility(View.GONE);

			infoIcon = (TextView) view.findViewById(R.id.element_properties_item_info_icon);
			chevronIcon = (TextView) view.findViewById(R.id.element_properties_item_chevron_icon);

		}
	}

}
