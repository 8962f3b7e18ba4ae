/*
 * Supplies the tiled view's data for one page of a 2D publisher item. Most sizes are read from the
 * item's tile set at the last resolution index, and the full sizes at index 0. Tiles and
 * thumbnails are decoded from image bytes into GSBitmaps, labelled with the item's caption. Text
 * links are kept only if the detector finds a link in them. Element links have their GUIDs cut
 * down to those present in some 3D publisher item of the current document, and links left empty
 * are dropped. Every call uses the item and page index fixed at construction.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.datadetector.TextLinkDataDetector;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.marker.ElemLink;
import com.bellano.bimx.hm.documentnavigation.marker.Marker2D;
import com.bellano.bimx.hm.documentnavigation.marker.TextLink;
import com.bellano.bimx.hm.documentnavigation.marker.ZoneStamp;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;
import com.bellano.bimx.hm.hyperdocument.TileSet;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.GSBitmap;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class GSTilingViewDatasource {

    private final PublisherItem2D mItem;

    /**
     * Page within the item; every tile-set query is made for this page.
     */
    private final int mPageIndex;

    public GSTilingViewDatasource(PublisherItem2D item, int pageIndex) {
        this.mItem = item;
        this.mPageIndex = pageIndex;
    }

    /**
     * Uses the highest resolution index, which is the count minus one; for example, 4 resolutions
     * give index 3.
     */
    public int GetNumberOfRows() {
        int tRowNumAtLastResolution = mItem.GetTileset().GetNumberOfRows(mPageIndex, GetNumberOfResolutions() - 1);
        return tRowNumAtLastResolution;
    }

    public int GetNumberOfColumns() {
        int tColumnNumAtLastResolution = mItem.GetTileset().GetNumberOfColumns(mPageIndex, GetNumberOfResolutions() - 1);
        return tColumnNumAtLastResolution;
    }

    public int GetNumberOfResolutions() {
        int zoomLevel = mItem.GetTileset().GetNumberOfResolutions(mPageIndex);
        return zoomLevel;
    }

    public int GetTileWidth() {
        int tTileSize = mItem.GetTileset().GetTileWidth();
        return tTileSize;
    }

    public int GetTileHeight() {
        int tTileSize = mItem.GetTileset().GetTileHeight();
        return tTileSize;
    }

    /**
     * Paper size is read per page, not per resolution.
     */
    public float GetPapterWidth() {
        float tPapterSize = mItem.GetTileset().GetPaperWidth(mPageIndex);
        return tPapterSize;
    }

    public float GetPapterHeight() {
        float tPapterSize = mItem.GetTileset().GetPaperHeight(mPageIndex);
        return tPapterSize;
    }

    public int GetMaxDPI() {
        int tMaxDPI = mItem.GetTileset().GetMaxDPI(mPageIndex);
        return tMaxDPI;
    }

    /**
     * The size at the last resolution index; GetFullWidth and GetFullHeight read index 0 instead.
     */
    public int GetWidth() {
        int tContentScaledDimensions = mItem.GetTileset().GetWidth(mPageIndex, GetNumberOfResolutions() - 1);
        return tContentScaledDimensions;
    }

    public int GetHeight() {
        int tContentScaledDimensions = mItem.GetTileset().GetHeight(mPageIndex, GetNumberOfResolutions() - 1);
        return tContentScaledDimensions;
    }


    /**
     * Returns null when no document is open; the caption is used only to label the bitmaps created
     * below.
     */
    private String getPubItemName() {
        final ModelManager modelManager = ModelManager.Get();
        if (!modelManager.IsDocumentOpened()) {
            return null;
        }
        String nodeItemCaption = modelManager.GetCurrentDocument().GetIndex().GetTree().FindNode(mItem.GetObjectID()).GetCaption();
        return nodeItemCaption;
    }


    /**
     * ScaleToIndex maps the zoom to a resolution index, and the tile is then fetched as column
     * before row. Null bytes give a null result.
     */
    public GSBitmap GetTile(int row, int col, float zoom, final boolean toBeResized) {
        TileSet tiles = mItem.GetTileset();

        int tileIndex = tiles.ScaleToIndex(zoom);
        byte[] tTilePNGBytes = tiles.GetTile(mPageIndex, tileIndex, col, row);

        if (tTilePNGBytes != null) {

            GSBitmap tileBitmap = new GSBitmap(BitmapFactory.decodeByteArray(tTilePNGBytes, 0, tTilePNGBytes.length),
                    "GetTile bitmap:" + getPubItemName() + " scale:"+zoom+" col:"+col+" row:"+row);

            // Halves both sides when the tile is at least 2 by 2, so 256x256 becomes 128x128;
            // smaller tiles are returned as decoded, since halving would give a zero size.
            if (toBeResized && tileBitmap.getWidth() >= 2 && tileBitmap.getHeight() >= 2) {
                GSBitmap resizedTileBitmap = new GSBitmap(Bitmap.createScaledBitmap(tileBitmap.getBitmap(), tileBitmap.getWidth() / 2, tileBitmap.getHeight() / 2, true),
                        "GetTile, resized image:" + getPubItemName() + " scale:"+zoom+" col:"+col+" row:"+row);

                // If scaling handed back the source bitmap itself, recycling it would break the
                // result, so the original is returned unrecycled.
                if (resizedTileBitmap.getBitmap().equals(tileBitmap.getBitmap())) {
                    return tileBitmap;
                }
                // The full-size bitmap is freed once the half-size copy exists, so only one bitmap
                // is left for the caller.
                tileBitmap.recycle();
                return resizedTileBitmap;
            }
            return tileBitmap;
        }
        return null;
    }


    public GSBitmap GetThumbnail() {
        byte[] tTilePNGBytes = mItem.GetTileset().GetThumbnail(mPageIndex);

        if (tTilePNGBytes != null) {
            // Starting at 2 means the thumbnail is always at least halved.
            int inSampleSize = 2;

            GSBitmap original = new GSBitmap(BitmapFactory.decodeByteArray(tTilePNGBytes, 0, tTilePNGBytes.length),
                    "Thumbnail pub:" + getPubItemName() + " pageIndex:" + mPageIndex);
            // A failed decode yields a null bitmap, which is reported as a null thumbnail.
            if (original.getBitmap() == null) {
                return null;
            }

            int screenWidth = BaseApplication.getInstance().getResources().getDisplayMetrics().widthPixels;

            // Doubles the divisor until width divided by it is at most screen width / 1.5.
            // Example: width 4000 on a 1080 px screen gives a limit of 720; 2000 and 1000 exceed
            // it, and 500 does not, so the divisor is 8.
            while (original.getWidth() / inSampleSize > screenWidth / 1.5f) {
                inSampleSize <<= 1;
            }

            // Both sides are divided by the sample size. Example: 4000 / 8 gives a 500 px wide
            // result with the height scaled the same way.
            int scaledWidth = original.getWidth() / inSampleSize;
            int scaledHeight = original.getHeight() / inSampleSize;

            // Filtering is off, so the downscale samples pixels without smoothing.
            GSBitmap resized = new GSBitmap(Bitmap.createScaledBitmap(original.getBitmap(), scaledWidth, scaledHeight, false),
                    "Thumbnail res pub:" + getPubItemName() + " pageIndex:" + mPageIndex);

            // If the source bitmap was handed back unchanged, it must not be recycled.
            if (original.getBitmap().equals(resized.getBitmap())) {
                return original;
            }
            original.recycle();
            return resized;
        }
        return null;
    }

    public ArrayList<Marker2D> get2DMarkers() {
        ArrayList<Marker2D> markers = mItem.markersFromPublisherItem(mPageIndex);
        return markers;
    }

    public ArrayList<ZoneStamp> getZoneStamps() {
        ArrayList<ZoneStamp> stamps = mItem.zonesFromPublisherItem(mPageIndex);
        return stamps;
    }

    /**
     * Drops text links whose text contains nothing the data detector recognises.
     */
    public ArrayList<TextLink> getTextLinks() {
        ArrayList<TextLink> textlinks = mItem.textLinksFromPublisherItem(mPageIndex);

        ArrayList<TextLink> supportedLinks = new ArrayList<TextLink>();
        for (int i = 0; i < textlinks.size(); i++) {
            final TextLink tl = textlinks.get(i);
            if (TextLinkDataDetector.containsDetectableLinks(tl.getText())) {
                supportedLinks.add(tl);
            }
        }
        return supportedLinks;
    }

    /**
     * Returns an empty list when no document is open. Each kept link is one with at least one GUID
     * held by some 3D publisher item.
     */
    public ArrayList<ElemLink> getElemLinks() {

        ArrayList<ElemLink> elemlinks = mItem.elemLinksFromPublisherItem(mPageIndex);
        ArrayList<ElemLink> supportedLinks = new ArrayList<ElemLink>();

        BaseApplication app = BaseApplication.getInstance();

        // Find a Publisher Item3D that has this element
        ModelManager mm = ModelManager.Get();
        HyperDocument doc = null;

        if (mm != null) {
            doc = mm.GetCurrentDocument();
        }

        if (doc != null) {
            DocumentNavigation nav = app.getDocumentNavigation();
            Address3D curr = null;
            if (nav != null) {
                curr = nav.getCurrentPublisherItem3D();
            }
            PublisherItem3D currPub3D = null;
            if (curr != null) {
                currPub3D = curr.GetPublisherItem3D();
            }

            // The non-null 3D publisher items are gathered once, before the per-link loop, so each
            // GUID is checked against the same list.
            ArrayList<PublisherItem3D> itemList = new ArrayList<PublisherItem3D>();
            ArrayList<Address3D> mit = doc.Get3DPublisherItems();

            for (Address3D pubAddress : mit) {
                if (pubAddress != null) {
                    PublisherItem3D pb3 = pubAddress.GetPublisherItem3D();
                    if (pb3 != null) {
                        itemList.add(pb3);
                    }
                }

            }

            for (int px = 0; px < elemlinks.size(); ++px) {
                final ElemLink el = elemlinks.get(px);
                final ArrayList<String> guids = el.getGuids();

                
                ArrayList<String> supportedGuids = new ArrayList<String>();
                ArrayList<BXGuid> supportedBXGuids = new ArrayList<BXGuid>();

                
                for (String id : guids) {
                    BXGuid bxguid = BXGuid.fromString(id);
                    // Empty GUIDs are skipped, and non-empty ones that fail IsValid are also left
                    // out.
                    if (bxguid.IsEmpty()) {
                        continue;
                    }
                    
                    if (bxguid.IsValid()) {
                        // check that we have any result
                        boolean foundElem = false;
                        // A GUID counts as supported if any 3D item holds it; the loop does not
                        // stop at the first hit.
                        for (PublisherItem3D pub3D : itemList) {
                            if (pub3D.HasElement(bxguid)) {
                                foundElem = true;
                            }
                        }
                        if (foundElem) {
                            supportedGuids.add(id);
                            supportedBXGuids.add(bxguid);
                        }
                    }
                }

                // Overwrites the link's GUID list in place with only the supported ones, even when
                // the result is empty.
                el.setGuids(supportedGuids);
                
                if (!supportedGuids.isEmpty()) {
                    if (currPub3D != null) {
                        for (BXGuid bxguid : supportedBXGuids) {
                            if (!currPub3D.HasElement(bxguid)) {
                                break;
                            }
                        }
                    }
                    // The link is kept whenever it has at least one supported GUID.
                    supportedLinks.add(el);
                }
            }
        }
        return supportedLinks;
    }

    /**
     * Full size comes from resolution index 0, in contrast to GetWidth, which uses the last index.
     */
    public float GetFullWidth() {
        return mItem.GetTileset().GetWidth(mPageIndex, 0);
    }

    public float GetFullHeight() {
        return mItem.GetTileset().GetHeight(mPageIndex, 0);
    }
}
