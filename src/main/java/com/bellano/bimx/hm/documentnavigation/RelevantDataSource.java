/*
 * Native entry points that return categorized documents for a 2D zoom rect and address, or for 3D.
 */
package com.bellano.bimx.hm.documentnavigation;

import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.hyperdocument.Address2D;

public class RelevantDataSource {
    public static native CategorizedDocuments queryDataSource2D(float[] zoomRect, Address2D address2d);

    public static native CategorizedDocuments queryDataSource3D();
}
