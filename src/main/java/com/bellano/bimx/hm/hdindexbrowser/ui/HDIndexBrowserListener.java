/*
 * Callbacks the index browser view passes on when rows are selected, deselected or opened, each
 * receiving the cell data of the row that changed.
 */
package com.bellano.bimx.hm.hdindexbrowser.ui;

import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;

public interface HDIndexBrowserListener {

    void onPublisherItemSelected(final HDBrowserCellData data);

    void onFolderDeselected(final HDBrowserCellData data);

    void onFolderSelected(final HDBrowserCellData data);

    void onPublisherItemDeselected(final HDBrowserCellData data);

    void on3DObjectSelected(final HDBrowserCellData data);

    void onLockedFavouriteSelected(final HDBrowserCellData data);

    void onFavouriteSelected(HDBrowserCellData data);

    void onFavouriteDeselected(HDBrowserCellData htmlbrowserdata);

    void onPublisherItemOpen(HDBrowserCellData data);
}
