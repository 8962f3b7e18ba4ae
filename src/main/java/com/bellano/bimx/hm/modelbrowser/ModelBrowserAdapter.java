/*
 * Feeds the model browser list with one flat list of items, each either a section header or a
 * model cell, grouped as imports, hypermodels and legacy 3D models in that order. reloadData
 * rebuilds the whole list from ModelManager's stored state plus a scan of external storage and
 * sorts each group by name. getView turns each item into a header view or a ModelCellView.
 * Per-group counters back the has* queries and are lowered by remove. Header touches and cell
 * actions go to the ModelCellListener passed to the constructor.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.BIMxPackage;
import com.bellano.bimx.hm.modelmanager.CompatBIMx3DModel;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.FileScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ModelBrowserAdapter extends BaseAdapter {
    /**
     * Headers and models in display order; an item's index here is both its list position and its
     * item id.
     */
    private ArrayList<Item> mItems = new ArrayList<Item>();
    /**
     * Model rows per group, headers excluded. reloadData resets them and remove lowers them.
     */
    private int mImportCount = 0;
    private int mHyperModelCount = 0;
    private int mLegacy3DCount = 0;
    private final ModelCellListener mModelCellListener;

    public interface ModelCellListener {

        public void showModelDetail(ModelBase model);
        public void cancelDownloading(ModelBase model);
        public boolean onTouchHeader(View view, MotionEvent event);
    }

    /**
     * Each constant's ordinal is its view type, so adding a constant also raises getViewTypeCount.
     */
    private enum ItemTypes
    {
        ImportHeader,
        HyperModelHeader,
        Legacy3DHeader,
        Package,
        ImportLegacy3D,
        HyperModel,
        Legacy3D
    }

    public ModelBrowserAdapter(ModelCellListener listener) {
        this.mModelCellListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int p_position) {
        return mItems.get(p_position);
    }

    @Override
    public long getItemId(int p_position) {
        return p_position;
    }

    @Override
    public int getViewTypeCount() {
        return ItemTypes.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).type.ordinal();
    }

    /**
     * Because getItemViewType separates the kinds, a recycled view always matches its item: header
     * branches get header layouts, and model branches can safely cast to ModelCellView.
     */
    @Override
    public View getView(int p_position, View p_convertView, ViewGroup p_parent) {
        Item item = getItem(p_position);

        switch(item.type) {
            case ImportHeader:
            case HyperModelHeader:
            case Legacy3DHeader:
                // The touch listener is attached only when the header is first inflated; recycled
                // headers keep theirs.
                if (p_convertView == null) {
                    p_convertView = LayoutInflater.from(p_parent.getContext()).inflate(R.layout.model_browser_sectionheader_view, null);
                    p_convertView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return mModelCellListener.onTouchHeader(v, event);
                        }
                    });
                }

                TextView title = (TextView) p_convertView.findViewById(R.id.header_title);
                if(item.type == ItemTypes.ImportHeader) {
                    title.setText(R.string.modellist_packages);
                } else if (item.type == ItemTypes.HyperModelHeader) {
                    title.setText(R.string.modellist_hyper_models);
                } else if (item.type == ItemTypes.Legacy3DHeader) {
                    title.setText(R.string.modellist_3d_models);
                }
                break;
            case Package:
            case ImportLegacy3D:
            case HyperModel:
            case Legacy3D:
                ModelCellView cell;
                if (p_convertView == null) {
                    cell = new ModelCellView(p_parent.getContext());
                    p_convertView = cell;
                    cell.setListener(mModelCellListener);
                } else {
                    cell = (ModelCellView) p_convertView;
                }

                // The last cell of a group gets the bottom background and no separator. Both
                // branches set both properties because a recycled cell may still carry the other
                // state.
                if(item.isGroupEndElement) {
                    p_convertView.findViewById(R.id.model_browser_bg_view).setBackgroundResource(R.drawable.bg_browser_bottom);
                    p_convertView.findViewById(R.id.model_browser_cell_bottom_separator).setVisibility(View.GONE);
                } else {
                    p_convertView.findViewById(R.id.model_browser_cell_bottom_separator).setVisibility(View.VISIBLE);
                    p_convertView.findViewById(R.id.model_browser_bg_view).setBackgroundResource(R.drawable.bg_browser_middle);
                }

                if (item.type == ItemTypes.HyperModel) {
                    cell.setupCellFromHyperModel((HyperModel) item.model);
                } else if (item.type == ItemTypes.Package) {
                    cell.setupCellFromBIMxPackage((BIMxPackage) item.model);
                } else if (item.type == ItemTypes.Legacy3D) {
                    cell.setupCellFromBIMx3DModel((BIMx3DModel) item.model);
                } else if (item.type == ItemTypes.ImportLegacy3D) {
                    cell.setupCellFromCompatBIMx3DModel((CompatBIMx3DModel) item.model);
                }
                break;
        }
        return p_convertView;
    }

    /**
     * Builds a new list instead of clearing the old one, and notifies the view once at the end.
     * Example: 2 packages, 1 SD-card model, no hypermodels and 3 legacy models give ImportHeader
     * plus 3 rows, then Legacy3DHeader plus 3 rows, 8 items in all; the empty hypermodel group
     * gets no header.
     */
    public void reloadData() {
        ModelManager modelManager = ModelManager.Get();

        mItems = new ArrayList<Item>();

        mImportCount = 0;
        mHyperModelCount = 0;
        mLegacy3DCount = 0;

        final ArrayList<ModelBase> importList = new ArrayList<ModelBase>();

        ArrayList<BIMxPackage> discoveredBIMxPackages = modelManager.GetBIMxPackagesFromStoredState();
        if(null != discoveredBIMxPackages && discoveredBIMxPackages.size() > 0)
        {
            importList.addAll(discoveredBIMxPackages);
        }

        // Both import sources go into one list before sorting, so packages and SD-card models are
        // mixed by name under a single header.
        ArrayList<CompatBIMx3DModel> discoveredModelsToImport = FileScanner.getModelsToImportFromSDCard();
        if(null != discoveredModelsToImport && discoveredModelsToImport.size() > 0) {
            importList.addAll(discoveredModelsToImport);
        }

        Collections.sort(importList, new Comparator<ModelBase>() {
            @Override
            public int compare(ModelBase o1, ModelBase o2) {
                return compareModelNames(o1, o2);
            }
        });


        if(importList.size() > 0 ) {
            mItems.add(new Item(){{
                type = ItemTypes.ImportHeader;
                model = null;
                isGroupEndElement = false;
            }});

            // The counter goes up before the item is built, so the initializer sees the 1-based
            // position. It equals the list size only for the last element: with 3 imports, only
            // the third is marked as the group end.
            for(final ModelBase uModel : importList){
                mImportCount++;

                mItems.add(new Item(){{
                    type = (uModel instanceof BIMxPackage) ? ItemTypes.Package : ItemTypes.ImportLegacy3D;
                    model = uModel;
                    isGroupEndElement = mImportCount==importList.size() ? true : false;
                }});
            }
        }

        final ArrayList<HyperModel> hyperModels = modelManager.GetHyperModelsFromStoredState();
        if (hyperModels != null && hyperModels.size() > 0) {

            Collections.sort(hyperModels, new Comparator<HyperModel>() {
                @Override
                public int compare(HyperModel o1, HyperModel o2) {
                    return compareModelNames(o1, o2);
                }
            });

            mItems.add(new Item(){{
                type = ItemTypes.HyperModelHeader;
                model = null;
                isGroupEndElement = false;
            }});

            for (final HyperModel uModel : hyperModels)
            {
                mHyperModelCount++;
                mItems.add(new Item(){{
                    type =  ItemTypes.HyperModel;
                    model = uModel;
                    isGroupEndElement = mHyperModelCount==hyperModels.size() ? true : false;
                }});
            }
        }

        final ArrayList<BIMx3DModel> legacy3dModels = modelManager.GetBIMx3DModelsFromStoredState();
        if (legacy3dModels != null && legacy3dModels.size() > 0)
        {
            Collections.sort(legacy3dModels, new Comparator<BIMx3DModel>() {
                @Override
                public int compare(BIMx3DModel o1, BIMx3DModel o2)
                {
                    return compareModelNames(o1, o2);
                }
            });


            mItems.add(new Item(){{
                type = ItemTypes.Legacy3DHeader;
                model = null;
                isGroupEndElement = false;
            }});

            for (final BIMx3DModel uModel : legacy3dModels)
            {
                mLegacy3DCount++;

                mItems.add(new Item(){{
                    type =  ItemTypes.Legacy3D;
                    model = uModel;
                    isGroupEndElement = mLegacy3DCount==legacy3dModels.size() ? true : false;
                }});
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Lowers only the counter of the removed model's group. A header at this index matches no case
     * and changes no counter.
     */
    public void remove(int index){
        Item item = getItem(index);
        switch(item.type){
            case Package:
            case ImportLegacy3D:
                mImportCount--;
                break;
            case HyperModel:
                mHyperModelCount--;
                break;
            case Legacy3D:
                mLegacy3DCount--;
                break;
        }
        mItems.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Based on the counters rather than on scanning mItems.
     */
    public boolean hasImport(){
        return mImportCount > 0;
    }

    public boolean hasHyperModel(){
        return mHyperModelCount > 0;
    }

    public boolean hasLegacy3DModel(){
        return mLegacy3DCount > 0;
    }

    private class Item {
        public ItemTypes type;
        public ModelBase model;
        public boolean isGroupEndElement;
    }

    /**
     * Returns null for header rows.
     */
    public ModelBase getModel(int position) {
        return (getItem(position)).model;
    }

    /**
     * Null or empty names sort before every non-empty name, and two empty names tie. Otherwise
     * String.compareTo orders by UTF-16 code units, so case matters: "Zeta" sorts before "alpha".
     */
    private static int compareModelNames(ModelBase m1, ModelBase m2)
    {
        String name1 = m1.GetName();
        String name2 = m2.GetName();

        boolean emptyString1 = TextUtils.isEmpty(name1);
        boolean emptyString2 = TextUtils.isEmpty(name2);

        if(emptyString1 || emptyString2)
        {
            if(emptyString1 == emptyString2)
                return 0;
            else
            {
                if(emptyString1)
                    return -1;
                else
                    return 1;
            }
        }

        return name1.compareTo(name2);
    }
}
