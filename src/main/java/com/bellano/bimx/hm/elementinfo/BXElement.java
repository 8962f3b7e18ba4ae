/*
 * Holds a single private long index and has no methods.
 */
package com.bellano.bimx.hm.elementinfo;

public class BXElement {
    private long mIndex;

}
