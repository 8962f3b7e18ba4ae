/*
 * Native-backed 2D publisher item, a paged drawing. Besides metadata such as publish date, scale,
 * number, title and revisions, it returns per-page paper width and the markers, element links,
 * text links and zone stamps placed on a page, each selected by pageIndex. GetTileset returns the
 * tiled imagery, and isZoomRectVisible checks a zoom rectangle against the item.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bimx.hm.documentnavigation.marker.ElemLink;
import com.bellano.bimx.hm.documentnavigation.marker.Marker2D;
import com.bellano.bimx.hm.documentnavigation.marker.TextLink;
import com.bellano.bimx.hm.documentnavigation.marker.ZoneStamp;
import com.bellano.bxengine.utility.BXDateTime;

import java.util.ArrayList;
import java.util.List;

public class PublisherItem2D extends ArchiCADObject {
	native public BXDateTime GetPublishDate();
	native public int GetNumberOfPages();
	native public double GetPaperWidth(int pageIndex);
	native public TileSet GetTileset();
	native public String GetScale();
	native public String GetNumber();
	native public String GetTitle();
	native public List<Revision> GetRevisions();
	native public ArrayList<Marker2D> markersFromPublisherItem(int pageIndex);
    native public ArrayList<ElemLink> elemLinksFromPublisherItem(int pageIndex);
    native public ArrayList<TextLink> textLinksFromPublisherItem(int pageIndex);
	native public ArrayList<ZoneStamp> zonesFromPublisherItem(int pageIndex);
    native public boolean isZoomRectVisible(float[] zoomRect);
}
