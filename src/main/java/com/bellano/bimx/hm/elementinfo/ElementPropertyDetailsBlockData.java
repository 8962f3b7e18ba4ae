package com.bellano.bimx.hm.elementinfo;

import java.util.ArrayList;

/**
 * Filled from native code; the cell list may be null, which the details adapter treats as empty.
 */
public class ElementPropertyDetailsBlockData {
    private boolean                                      mIsVisible;
    private ArrayList<ElementPropertyDetailsCellData>    mCellDatas;

    public boolean                                      isVisible() {return mIsVisible;}
    public ArrayList<ElementPropertyDetailsCellData>    getCellData() {return mCellDatas;}
}
