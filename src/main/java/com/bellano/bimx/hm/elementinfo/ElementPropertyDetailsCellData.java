package com.bellano.bimx.hm.elementinfo;

import com.bellano.bxengine.utility.BXGuid;

/**
 * Filled from native code; one published item's value for a property.
 */
public class ElementPropertyDetailsCellData {
    private BXGuid  mPubItemID;
    private String  mPubItemTitle;
    private String  mValue;
    private String  mUnit;

    public BXGuid   getPubItemID() {return mPubItemID;}
    public String   getPubItemTitle() {return mPubItemTitle;}
    public String   getValue() {return mValue;}
    public String   getUnit() {return mUnit;}
}
