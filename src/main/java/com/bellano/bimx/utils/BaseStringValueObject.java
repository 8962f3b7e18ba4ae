/*
 * Holds one mutable string in a serializable base class whose protected field subclasses can also
 * set directly.
 */
package com.bellano.bimx.utils;

import java.io.Serializable;

public class BaseStringValueObject implements Serializable {
    private static final long serialVersionUID = -4314163786295518105L;;
    protected String          mStringValue;



    public String getStringValue() {
        return mStringValue;
    }
    public void setStringValue(String mStringValue) {
        this.mStringValue = mStringValue;
    }
}
