/*
 * Callbacks reporting when a folder row is selected or deselected for preview.
 */
package com.bellano.bimx.hm.hdindexbrowser.ui;

import com.bellano.bimx.hm.hdindexbrowser.HDBrowserCellData;

public interface HDPreviewListener {

    void onFolderDeselected(final HDBrowserCellData data);

    void onFolderSelected(final HDBrowserCellData data);

}
