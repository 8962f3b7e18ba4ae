/*
 * Keeps a model's favorites list, its in-memory navigation history with a current position, and a
 * visibility flag per gallery item of 3D models. Favorites and 3D model data are saved to a
 * SharedPreferences file per model; history is never saved. The constructor loads that file, and
 * every method that changes favorites or gallery visibility calls save(), which clears the file
 * and rewrites everything. Favorites are stored under "bookmark_" plus their list position, and
 * load() sorts these numbers to restore the list order.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bxengine.utility.BXHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/** The BookmarkManager class handles history and favorite items of a model. */
public class BookmarkManager {
    private static final String LOG_TAG = "BookmarkManager";

    private static final String PREFERENCES_KEY_3D_MODEL = "model3d";
    private static final String PREFERENCES_KEY_3D_MODEL_ID = "modelId";

    private static final String PREFERENCES_KEY_GALLERY_ITEM_PREFIX = "galleryItem_";
    private static final String PREFERENCES_KEY_GALLERY_ITEM_VISIBLE = "visible";

    /**
     * Followed by the item's position in mBookmarkList, e.g. "bookmark_0", "bookmark_1".
     */
    private static final String PREFERENCES_KEY_FAVORITE_PREFIX = "bookmark_";

    /**
     * Returned whenever no stored entry exists for a model or a gallery item.
     */
    private static final boolean GALLERY_ITEM_DEFAULT_VISIBILITY = true;

    /**
     * Chooses the preferences file in getPreferences(), so each model name has its own favorites.
     */
    private final String mModelName;
    private final ArrayList<HistoryItem> mBookmarkList;
    /**
     * Ordered oldest first; new items are appended at the end.
     */
    private final ArrayList<HistoryItem> mHistoryList;
    private final HashMap<String, Model3DData> mModel3dDatas;
    /**
     * Position of the current item in mHistoryList, or -1 for none; addHistoryItem treats -1 as a
     * signal to clear the history first.
     */
    private int mHistoryIndex;
    
    public BookmarkManager(String modelName) {
        mModelName = modelName;
        mHistoryList = new ArrayList<HistoryItem>();
        mBookmarkList = new ArrayList<HistoryItem>();
        mModel3dDatas = new HashMap<String, Model3DData>();
        mHistoryIndex = -1;

        // Runs on construction, so the stored favorites and gallery visibility are in memory
        // before any other call.
        load();
    }

    /**
     * Appends to the end with no duplicate check, then rewrites the whole file.
     */
    public void addToFavorites(HistoryItem item) {
        if (item == null) {
            return;
        }

        mBookmarkList.add(item);

        save();
    }

    /**
     * Returns the live list, not a copy; changes made through it are written only on the next
     * save().
     */
    public ArrayList<HistoryItem> GetFavoriteList() {
        return mBookmarkList;
    }

    /**
     * Only 2D items can match, by publisher item GUID against the node's object ID; the first
     * match wins, and 3D items are skipped.
     */
    public int indexOfFavorite(IndexNode indexNode) {
        if (indexNode == null) {
            return -1;
        }

        for (int i = 0; i < mBookmarkList.size(); i++) {
            HistoryItem item = mBookmarkList.get(i);

            if (item instanceof HistoryItem2D
                    && ((HistoryItem2D) item).getPublisherItem().GetPublisherItemGUID().equals(indexNode.GetObjectID())) {
                return i;
            }
        }

        return -1;
    }

    public void removeFromFavorites(IndexNode indexNode) {
        if (indexNode == null) {
            return;
        }

        // Removes at most the first match; save() still runs when nothing matched.
        final int index = indexOfFavorite(indexNode);
        if (index >= 0) {
            mBookmarkList.remove(index);
        }

        save();
    }

    public void removeFromFavorites(int index) {
        // Only the upper bound is checked, so the index must not be negative.
        if (index >= mBookmarkList.size()) {
            return;
        }

        mBookmarkList.remove(index);

        save();
    }

    public void removeAllFavorites() {
        mBookmarkList.clear();

        save();
    }

    public void setFavoriteItemVisible(int index, boolean isVisible) {
        // The index must be in range.
        mBookmarkList.get(index).setVisible(isVisible);
        save();
    }

    public void setFavoriteItemName(int index, String name) {
        mBookmarkList.get(index).setName(name);
        save();
    }

    /**
     * Because the item is removed before it is inserted, to counts positions after removal:
     * [A,B,C] with from 0, to 2 gives [B,C] and then [B,C,A].
     */
    public void moveFavoriteItem(int from, int to) {
        HistoryItem item = mBookmarkList.get(from);
        mBookmarkList.remove(from);
        mBookmarkList.add(to, item);

        save();
    }


    /** History */

    public void addHistoryItem(HistoryItem item) {
        if (item == null) {
            return;
        }

        // From -1 the whole history is dropped. Otherwise, with the current position before the
        // end, later items are cut: [A,B,C,D] at index 1 loses D and C, so adding E gives [A,B,E]
        // with index 2.
        if (mHistoryIndex == -1) {
            removeAllHistory();
        }
        else if (mHistoryIndex < (mHistoryList.size() - 1)) {
            for (int i = mHistoryList.size() - 1; i > mHistoryIndex; i--) {
                mHistoryList.remove(i);
            }
        }

        mHistoryList.add(item);
        // indexOf returns the first equal element, so the index is the new last slot unless an
        // equal item sits earlier in the list.
        mHistoryIndex = mHistoryList.indexOf(item);
    }

    public ArrayList<HistoryItem> GetHistoryList() {
        return mHistoryList;
    }

    /**
     * Resetting to -1 makes the next addHistoryItem clear the list again, which is harmless on an
     * empty list.
     */
    public void removeAllHistory() {
        mHistoryList.clear();

        mHistoryIndex = -1;
    }

    public void removeHistoryItem(int index) {
        // With five items, index 0 removes position 4 and index 4 removes position 0;
        // mHistoryIndex is not adjusted, and a negative index is out of range.
        if (index >= mHistoryList.size()) {
            return;
        }

        // The index counts from the most recent item
        mHistoryList.remove(mHistoryList.size() - 1 - index);
    }

    /**
     * Matches 2D items only against 2D items and 3D items only against 3D items, using their
     * Compare methods; returns the first match or -1.
     */
    private int indexInHistoryList(final HistoryItem item) {
        for (int i = 0; i < mHistoryList.size(); i++) {
            final HistoryItem listItem = mHistoryList.get(i);

            if (listItem instanceof HistoryItem2D) {
                final HistoryItem2D list2dItem = (HistoryItem2D)listItem;
                if (item instanceof HistoryItem2D && ((HistoryItem2D)item).Compare(list2dItem)) {
                    return i;
                }
            }

            if (listItem instanceof HistoryItem3D) {
                final HistoryItem3D list3dItem = (HistoryItem3D)listItem;
                if (item instanceof HistoryItem3D && ((HistoryItem3D)item).Compare(list3dItem)) {
                    return i;
                }
            }
        } 

        return -1; 
    }

    /**
     * Returns the newest item, not the one at mHistoryIndex; null when the history is empty.
     */
    public HistoryItem getLastHistoryItem() {
        if (mHistoryList.size() > 0) {
            return mHistoryList.get(mHistoryList.size()-1);
        }

        return null; 
    }

    public void setHistoryIndex(HistoryItem item) {
        // If the item is not found the index becomes -1, so the next addHistoryItem clears the
        // history.
        mHistoryIndex = indexInHistoryList(item);
    }

    public void setHistoryIndex(int index) {
        // No range check; later callers of getHistoryItemAtIndex rely on a valid value.
        mHistoryIndex = index;
    }
    
    public int getHistoryIndex() {
        return mHistoryIndex;
    }

    public HistoryItem getHistoryItemAtIndex(int index) {
        return mHistoryList.get(index);
    }

    public boolean isGalleryItemVisible(String modelId, int itemIndex) {
        // Unknown models and unknown items both report the default, true.
        return mModel3dDatas.containsKey(modelId) ? mModel3dDatas.get(modelId).isGalleryItemVisible(itemIndex) : GALLERY_ITEM_DEFAULT_VISIBILITY;
    }

    public void setGalleryItemVisible(String modelId, int itemIndex, boolean visible) {
        Model3DData model3dData;
        // A Model3DData entry is created only when a flag is first set, so reads never add
        // entries.
        if (mModel3dDatas.containsKey(modelId)) {
            model3dData = mModel3dDatas.get(modelId); 
        }
        else {
            model3dData = new Model3DData(modelId);
            mModel3dDatas.put(modelId, model3dData);
        }

        model3dData.setGalleryItemVisible(itemIndex, visible);

        save();
    }

    // Local persistence
    
    private SharedPreferences getPreferences() {
        String encodedModelName = BXHelper.URL_Encode(mModelName);
        // The prefix plus the encoded model name gives one private file per model.
        String name = "HyperModel_" + encodedModelName;
        return BaseApplication.getInstance().getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Loads the favorites and the 3D model data from the local storage.
     */
    private void load() {
        try {
            // Clearing first makes load() replace the in-memory state instead of adding to it.
            mBookmarkList.clear();
            mModel3dDatas.clear();

            TreeMap<Integer, HistoryItem> favoriteItemsMap = new TreeMap<Integer, HistoryItem>();

            SharedPreferences preferences = getPreferences();
            Map<String, ?> preferencesMap = preferences.getAll();
            // Sorting here is by string, where "bookmark_10" comes before "bookmark_2";
            // favoriteItemsMap sorts by the numeric suffix to fix that.
            TreeMap<String, ?> preferencesTreeMap = new TreeMap<String, Object>(preferencesMap);
            Iterator<?> iter = preferencesTreeMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ?> preferencesMapEntry = (Map.Entry<String, ?>) iter.next();
                String key = preferencesMapEntry.getKey();
                // Every value is parsed as a JSON object; one that fails throws JSONException,
                // which ends the loop, and favorites gathered so far are then not copied into
                // mBookmarkList.
                String jsonStr = String.valueOf(preferencesMapEntry.getValue());
                JSONObject jsonObject = new JSONObject(jsonStr);

                if (key.startsWith(PREFERENCES_KEY_FAVORITE_PREFIX)) {
                    // Favorite item
                    if (jsonObject.has("Type")) {
                        // A suffix that is not a number leaves the id at -1, which sorts before
                        // all valid ids.
                        int itemId = -1;
                        String idString = key.substring(PREFERENCES_KEY_FAVORITE_PREFIX.length());
                        try {
                            itemId = Integer.parseInt(idString);
                        }
                        catch (NumberFormatException e) {
                            Log.e(LOG_TAG, "Invalid favorite key: " + key);
                        }

                        HistoryItem item = null;
                        // Type 1 builds a 2D item and type 2 a 3D item; any other type continues
                        // the outer while loop and the entry is skipped.
                        switch (jsonObject.getInt("Type")) {
                        case 1:
                            item = new HistoryItem2D(jsonObject);
                            break;
                        case 2:
                            item = new HistoryItem3D(jsonObject);
                            break;
                        default:
                            continue;
                        }

                        favoriteItemsMap.put(itemId, item);
                    }
                }
                else if (key.equals(PREFERENCES_KEY_3D_MODEL)) {
                    // 3D model data
                    Model3DData model3dData = new Model3DData();
                    // Entries without a readable model id are dropped.
                    if (model3dData.loadFromJson(jsonObject)) {
                        mModel3dDatas.put(model3dData.getModelId(), model3dData);
                    }
                }
            }

            // TreeMap values come in ascending key order, so bookmark_0, bookmark_1, and so on
            // rebuild the saved order.
            Collection<HistoryItem> values = favoriteItemsMap.values();
            Iterator<HistoryItem> bookmarkItemsIt = values.iterator();
            while (bookmarkItemsIt.hasNext()) {
                HistoryItem item = bookmarkItemsIt.next();
                mBookmarkList.add(item);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the favorites and the 3D model data to local storage.
     */
    private void save() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Clearing first lets the favorites be renumbered from 0, so removed or moved items leave
        // no stale keys behind.
        editor.clear();
        final int size = mBookmarkList.size();
        for (int i = 0; i < size; i++) {
            final HistoryItem item = mBookmarkList.get(i);
            String key = PREFERENCES_KEY_FAVORITE_PREFIX + i;
            editor.putString(key, item.toJSON().toString());
        }
        // All model data share one key, so only the last entry is kept.
        for (Map.Entry<String, Model3DData> entry : mModel3dDatas.entrySet()) {
            editor.putString(PREFERENCES_KEY_3D_MODEL, entry.getValue().toJson().toString());
        }
        // commit() writes synchronously and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Holds one model id and its gallery visibility flags keyed by gallery item index; SparseArray
     * keeps the keys in ascending order.
     */
    private class Model3DData {
        private String mModelId;
        private SparseArray<GalleryItemInfo> mGalleryItemInfos;

        /**
         * Used by load(); the model id is filled in by loadFromJson.
         */
        public Model3DData() {
            mModelId = null;
            mGalleryItemInfos = new SparseArray<GalleryItemInfo>();
        }

        public Model3DData(String modelId) {
            mModelId = modelId;
            mGalleryItemInfos = new SparseArray<GalleryItemInfo>();
        }

        public String getModelId() {
            return mModelId;
        }

        public boolean isGalleryItemVisible(int itemIndex) {
            GalleryItemInfo galleryItemInfo = mGalleryItemInfos.get(itemIndex);
            return galleryItemInfo != null ? galleryItemInfo.isVisible() : GALLERY_ITEM_DEFAULT_VISIBILITY;
        }

        public void setGalleryItemVisible(int itemIndex, boolean visible) {
            GalleryItemInfo galleryItemInfo = mGalleryItemInfos.get(itemIndex);
            if (galleryItemInfo == null) {
                galleryItemInfo = new GalleryItemInfo();
                mGalleryItemInfos.put(itemIndex, galleryItemInfo);
            }

            galleryItemInfo.setVisible(visible);
        }

        /**
         * Builds into locals and assigns the fields only after the whole object parsed, so a
         * failure leaves this instance unchanged and returns false. Keys with a non-numeric or
         * negative index are skipped, and so are entries whose nested object has no "visible"
         * flag.
         */
        public boolean loadFromJson(JSONObject jsonObject) {
            try {
                final String modelId = jsonObject.getString(PREFERENCES_KEY_3D_MODEL_ID);
                SparseArray<GalleryItemInfo> galleryItemInfos = new SparseArray<GalleryItemInfo>();
                Iterator<?> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    if (key.startsWith(PREFERENCES_KEY_GALLERY_ITEM_PREFIX)) {
                        int itemIndex = -1;
                        String indexString = key.substring(PREFERENCES_KEY_GALLERY_ITEM_PREFIX.length());
                        try {
                            itemIndex = Integer.parseInt(indexString);
                        }
                        catch (NumberFormatException e) {
                            Log.e(LOG_TAG, "Invalid gallery item key: " + key);
                        }

                        if (itemIndex >= 0) {
                            GalleryItemInfo galleryItemInfo = new GalleryItemInfo();
                            if (galleryItemInfo.loadFromJson(jsonObject.getJSONObject(key))) {
                                galleryItemInfos.put(itemIndex, galleryItemInfo);
                            }
                        }
                    }
                }

                mModelId = modelId;
                mGalleryItemInfos = galleryItemInfos;

                return true;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Produces e.g. {"modelId": id, "galleryItem_3": {"visible": false}}; returns null if a
         * put throws.
         */
        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(PREFERENCES_KEY_3D_MODEL_ID, mModelId);
                for (int i = 0; i < mGalleryItemInfos.size(); i++) {
                    int itemIndex = mGalleryItemInfos.keyAt(i);
                    GalleryItemInfo galleryItemInfo = mGalleryItemInfos.valueAt(i);
                    JSONObject jsonGalleryItemInfo = galleryItemInfo.toJson();
                    if (jsonGalleryItemInfo != null) {
                        String key = PREFERENCES_KEY_GALLERY_ITEM_PREFIX + itemIndex;
                        jsonObject.put(key, jsonGalleryItemInfo);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return jsonObject;
        }
    }

    /**
     * One visibility flag, starting at the default until set or loaded.
     */
    private class GalleryItemInfo {
        private boolean mVisible;

        public GalleryItemInfo() {
            mVisible = GALLERY_ITEM_DEFAULT_VISIBILITY;
        }

        public boolean isVisible() {
            return mVisible;
        }

        public void setVisible(boolean visible) {
            mVisible = visible;
        }

        /**
         * On failure mVisible keeps its previous value and false is returned, so the caller does
         * not store this instance.
         */
        public boolean loadFromJson(JSONObject jsonObject) {
            try {
                mVisible = jsonObject.getBoolean(PREFERENCES_KEY_GALLERY_ITEM_VISIBLE);
                return true;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        public JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(PREFERENCES_KEY_GALLERY_ITEM_VISIBLE, mVisible);
            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return jsonObject;
        }
    }
}
