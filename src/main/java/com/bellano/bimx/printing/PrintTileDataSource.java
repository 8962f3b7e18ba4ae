/*
 * Gives one page of a PublisherItem2D tile set to the renderer, with the page index bound at
 * construction and a changeable resolution index. Grid size, full size and tile queries read the
 * level that setResolutionIndex last chose. Tile size is the same for every page and level, and
 * the maximum DPI depends only on the page.
 */
package com.bellano.bimx.printing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;

public class PrintTileDataSource {
    private final PublisherItem2D mItem;
    private final int mPageIndex;
    /**
     * Starts at level 0; row, column, tile and full-size queries all read the level stored here.
     */
    private int mResolutionIndex = 0;

    public PrintTileDataSource(PublisherItem2D publisherItem2D, int pageIndex) {
        mItem = publisherItem2D;
        mPageIndex = pageIndex;
    }

    public void setResolutionIndex(int index) {
        mResolutionIndex = index;
    }

    public int getNumberOfRows() {
        return mItem.GetTileset().GetNumberOfRows(mPageIndex, mResolutionIndex);
    }

    public int getNumberOfColumns() {
        return mItem.GetTileset().GetNumberOfColumns(mPageIndex, mResolutionIndex);
    }

    public int getNumberOfResolutions() {
        return mItem.GetTileset().GetNumberOfResolutions(mPageIndex);
    }

    public int getTileWidth() {
        return mItem.GetTileset().GetTileWidth();
    }

    public int getTileHeight() {
        return mItem.GetTileset().GetTileHeight();
    }

    public int getMaxDPI() {
        return mItem.GetTileset().GetMaxDPI(mPageIndex);
    }

    /**
     * Returns null when the tile set has no bytes for this cell. Otherwise it decodes them into a
     * mutable bitmap, which the caller owns and PrintTileRenderer recycles after drawing.
     */
    public Bitmap getTile(int row, int col) {
        byte[] tileData = mItem.GetTileset().GetTile(mPageIndex, mResolutionIndex, row, col);
        if (tileData != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            return BitmapFactory.decodeByteArray(tileData, 0, tileData.length, options);
        } else {
            return null;
        }
    }

    public float getFullWidth() {
        return mItem.GetTileset().GetWidth(mPageIndex, mResolutionIndex);
    }

    public float getFullHeight() {
        return mItem.GetTileset().GetHeight(mPageIndex, mResolutionIndex);
    }
}
