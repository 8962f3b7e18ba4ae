/*
 * Static native hook that invalidates the edges bitmap and holds no Java state.
 */
package com.bellano.bimx.measure;

public class MeasureEdgesBitmapProvider {
    public static native void invalidateEdgesBitmap();
}
