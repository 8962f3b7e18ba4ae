package com.bellano.bimx.hm.elementinfo;

/**
 * Fields are filled only from native code; there are no setters.
 */
public class ElementProperty {
    private String mKey;
    private String mValue;
    private String mUnit;

    public String getKey() { return mKey; }
    public String getValue() { return mValue; }
    public String getUnit() { return mUnit; }
}
