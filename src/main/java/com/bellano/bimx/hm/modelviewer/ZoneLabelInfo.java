/*
 * Serializable holder pairing a zone label's GUID with its display name, with plain accessors and
 * no other logic.
 */
package com.bellano.bimx.hm.modelviewer;

import java.io.Serializable;

public class ZoneLabelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        this.mGuid = guid;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    private String mGuid;
    private String mName;
}
