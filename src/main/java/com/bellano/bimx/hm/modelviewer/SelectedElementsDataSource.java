/*
 * Turns the current selection into list rows for the selected-elements popup. rebuildSections
 * groups the selected guids by the engine's selection group index into Sections sorted by that
 * index. The constructor then flattens them into RowInfo entries: a header row for each named
 * group, followed by one row per element. Rows are computed once, so the adapter shows a snapshot
 * of the selection taken when it was built.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.utils.ElementHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Datasource for selected elements' popup screen.
 */
public class SelectedElementsDataSource extends BaseAdapter {

    private Context mContext;
    private ArrayList<Section> mSections;
    private LayoutInflater mInflater;
    private ArrayList<RowInfo> mRowInfo;

    /**
     * An empty itemGuid marks a section header row; color is filled in only for headers.
     */
    public static class RowInfo {
        public RowInfo(String guid, int pos) {
            itemGuid = guid;
            position = pos;
        }

        public String itemGuid;
        public String label;
        public int position;
        public int color;
    }

    public SelectedElementsDataSource(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mRowInfo = new ArrayList<RowInfo>();

        rebuildSections();

        // Groups with index -1 get no header row. For a selection a(1), b(-1), c(1), the rows are
        // b at position 0, the header of group 1 at 1, then a at 2 and c at 3.
        int rowpos = 0;
        for (Section section : mSections) {
            if (section.name != null && section.index != -1) {
                RowInfo sectionRow = new RowInfo("", rowpos);
                sectionRow.label = section.name;
                sectionRow.color = section.color;
                mRowInfo.add(sectionRow);
                rowpos++;
            }

            for (String guid : section.guids) {
                // rowpos has already advanced when the fallback name is built, so an unnamed
                // element at position 0 is labelled "Selection #2".
                RowInfo item = new RowInfo(guid, rowpos++);

                // get name
                String name = ElementHelper.getElementName(guid);
                if (name == null) {
                    name = "Selection #" + (rowpos + 1);
                }

                item.label = name;
                mRowInfo.add(item);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * A fresh view is inflated on every call, so the given convertView is never reused. Headers
     * and elements use different layouts, chosen by the empty guid.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowInfo entry = getItem(position);

        if (entry != null) {
            if (entry.itemGuid.length() > 0) {
                convertView = mInflater.inflate(R.layout.selected_element_list_item, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.selected_element_list_section_header_item, parent, false);
            }

            RowItemViewHolder viewHolder = new RowItemViewHolder(convertView);
            convertView.setTag(viewHolder);

            viewHolder.label.setText(entry.label);
            if (entry.itemGuid.length() == 0 && viewHolder.headerColorLabel != null) {
                viewHolder.headerColorLabel.setBackgroundColor(entry.color);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return mRowInfo.size();
    }

    /**
     * Throws for an index outside 0 to getCount()-1, since it reads the list directly.
     */
    @Override
    public RowInfo getItem(int i) {
        return mRowInfo.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Elements sharing a group index go into one Section, in selection order. A guid listed twice
     * in the selection appears twice.
     */
    private void rebuildSections() {
        // collect selections
        HashMap<Integer, Section> sectionMap = new HashMap<Integer, Section>();

        MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
        for (int i = 0; i < controller.getSelectedElements().size(); ++i) {
            String currentGuid = controller.getSelectedElements().get(i);
            int selectionIdx = BIMxEngine.getSelectionGroupIndexOfElement(currentGuid);

            Section existingSection = sectionMap.get(selectionIdx);
            if (existingSection != null) {
                // add to existing section
                existingSection.guids.add(currentGuid);
            } else {
                // add as new section
                Section newSection = new Section();
                newSection.index = selectionIdx;
                newSection.name = BIMxEngine.getSelectionGroupName(selectionIdx);
                // When the engine has no name, the name becomes the localized group label plus the
                // index: index 3 gives the label followed by " #3".
                if (newSection.name.length() == 0) {
                    newSection.name = mContext.getResources().getString(
                            R.string.viewer3d_bimelement_selection_group)
                            + " #"
                            + Integer.valueOf(selectionIdx).toString();
                }

                newSection.color = BIMxEngine.getSelectionGroupColor(selectionIdx);
                newSection.guids = new ArrayList<String>();
                newSection.guids.add(currentGuid);
                sectionMap.put(selectionIdx, newSection);
            }
        }

        // sort sections based on index
        mSections = new ArrayList<Section>(sectionMap.values());
        // Ascending by index, so the index -1 group comes before all non-negative groups.
        Collections.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section lhs, Section rhs) {
                return Integer.valueOf(lhs.index).compareTo(rhs.index);
            }
        });
    }

    private static class Section {
        public String name;
        public int index;
        public int color;
        public ArrayList<String> guids;
    }

    /**
     * headerColorLabel is null when the inflated layout has no view with that id, which is why
     * getView checks it before use.
     */
    private static class RowItemViewHolder {
        public TextView label;
        public TextView headerColorLabel;

        public RowItemViewHolder(View convertView) {
            label = (TextView) convertView.findViewById(R.id.selected_element_list_item_label);
            headerColorLabel = (TextView) convertView
                    .findViewById(R.id.selected_element_list_section_header_color_label);
        }
    }
}
