/*
 * Holds a header name, set once at construction with no setter.
 */
package com.bellano.bimx.hm.modelbrowser;

public class ListHeader {
    private String mName;

    public ListHeader(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }
}
