/*
 * Exposes one native query that turns marker destinations into categorized documents.
 */
package com.bellano.bimx.hm.documentnavigation.marker;

import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;

import java.util.ArrayList;

public class MarkerPopover {
  public static native CategorizedDocuments queryDataSource2D(ArrayList<Destination> destinations);

}
