/*
 * Carries one key string and one value string, set together by the constructor and returned
 * unchanged by the two getters; as a Serializable it is written and read back whole, both strings
 * included.
 */
package com.bellano.bimx;

import java.io.Serializable;

/**
 * One key/value row of the element info screen, created by the native library; passed between
 * activities as an Intent extra.
 */
public class BIMInfoElement implements Serializable {

    /**
     * Kept fixed so instances written into an Intent deserialize into the same class.
     */
    private static final long serialVersionUID = 1L;
    String mKey;
    String mValue;

    public BIMInfoElement(String key, String value)
    {
        mKey = key;
        mValue = value;
    }

    public String getKey()
    {
        return mKey;
    }

    public String getValue()
    {
        return mValue;
    }
}
