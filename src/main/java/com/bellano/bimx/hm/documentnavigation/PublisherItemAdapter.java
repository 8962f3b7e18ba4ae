/*
 * Supplies a ViewPager with one page per PublisherItemPage, each page an inflated layout holding a
 * main tiling view and a measure-glass tiling view. Each tiling view gets its own marker, zone,
 * text link and measure overlays, plus a datasource built from the page's publisher item and page
 * index. Built views are cached by position: instantiateItem reuses a cached view and restarts its
 * loading, and destroyItem drops it after saving the main view's last zoom rect for
 * getDestroyedViewZoomRect. Zoom addresses queued with setInitialZoomAddressForPage are applied
 * once, the next time that position is instantiated.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bellano.bimx.R;
import com.bellano.bimx.TouchInterceptorView;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingViewDatasource;
import com.bellano.bimx.hm.documentnavigation.tileview.MarkerOverlayView;
import com.bellano.bimx.hm.documentnavigation.tileview.MiniMapView;
import com.bellano.bimx.hm.documentnavigation.tileview.TextLinkOverlayView;
import com.bellano.bimx.hm.documentnavigation.tileview.ZoneOverlayView;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.measure.MeasureOverlay2DView;

import java.util.ArrayList;
import java.util.HashMap;

public class PublisherItemAdapter extends PagerAdapter {
    /**
     * Kept by reference from the constructor, so changes to the caller's list change getCount and
     * the data used by later pages.
     */
    private ArrayList<PublisherItemPage> mData;
    /**
     * Views keyed by pager position, present from instantiateItem until destroyItem finds their
     * main tiling view and removes them.
     */
    private SparseArray<View> mViews;
    /**
     * Zoom rects saved when a page is destroyed, keyed by position; entries are overwritten on the
     * next destroy of that position but never removed here.
     */
    private SparseArray<float[]> mDestroyedViewZoomRects;
    /**
     * One-shot zoom targets; each entry is removed when it is applied in instantiateItem.
     */
    private HashMap<Integer, Address2D> mInitialZoomAddresses;

    /**
     * Returns null for any position that is not currently instantiated.
     */
    public View getView(int position) {
        return mViews.get(position);
    }

    public float[] getDestroyedViewZoomRect(int position) {
        return mDestroyedViewZoomRects.get(position);
    }

    public PublisherItemPage getPublisherItemPage(int index) {
        return mData.get(index);
    }

    /**
     * Takes effect only when instantiateItem next runs for this index, so a page that is already
     * showing is not zoomed until it is rebuilt.
     */
    public void setInitialZoomAddressForPage(int index, Address2D address) {
        mInitialZoomAddresses.put(index, address);
    }

    public PublisherItemAdapter(ArrayList<PublisherItemPage> objects) {
        mData = objects;
        mViews = new SparseArray<View>();
        mDestroyedViewZoomRects = new SparseArray<>();
        mInitialZoomAddresses = new HashMap<>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        GSTilingView pagerMainTilingView;
        View view = mViews.get(position);
        PublisherItemPage data = mData.get(position);
        // The container must be a GSViewPager; any other ViewGroup makes this cast throw
        // ClassCastException.
        GSViewPager pager = (GSViewPager) container;

        // MAIN TILING
        if (view == null) {
            // Inflated without a parent, so the view is attached to the pager explicitly at the
            // end of this method.
            view = LayoutInflater.from(pager.getContext()).inflate(R.layout.tilingview_layout, null);

            pagerMainTilingView = (GSTilingView) view.findViewById(R.id.tilingView);

            pagerMainTilingView.setMode(GSTilingView.Mode.NORMAL);
            pagerMainTilingView.setPosition(position);
            pagerMainTilingView.setPager(pager);
            pagerMainTilingView.setMiniMap((MiniMapView) view.findViewById(R.id.minimap));
            MarkerOverlayView markerOverlay = (MarkerOverlayView) view.findViewById(R.id.marker_overlay);
            ZoneOverlayView zoneOverlay = (ZoneOverlayView) view.findViewById(R.id.zone_overlay);
            TextLinkOverlayView textLinkOverlay = (TextLinkOverlayView) view.findViewById(R.id.text_link_overlay);
            MeasureOverlay2DView measureOverlay = (MeasureOverlay2DView) view.findViewById(R.id.measure_overlay);
            TouchInterceptorView touchInterceptorView = (TouchInterceptorView) view.findViewById(R.id.touchInterceptor);

            pagerMainTilingView.setMarkerOverlay(markerOverlay);
            pagerMainTilingView.setZoneOverlay(zoneOverlay);
            pagerMainTilingView.setTextLinkOverlay(textLinkOverlay);
            pagerMainTilingView.setMeasureOverlay(measureOverlay);
            pagerMainTilingView.setTouchInterceptorView(touchInterceptorView);


            // Each tiling view gets its own datasource object, even though both read the same
            // publisher item and page index.
            GSTilingViewDatasource dataSource = new GSTilingViewDatasource(data.getAddress2D().GetPublisherItem2D(), data.getPageIndex());
            pagerMainTilingView.setDataSource(dataSource);

            // Only the page the pager is showing, and only while loading is enabled, starts
            // fetching tiles; neighbouring pages stay in the preloaded state until shown.
            if (pager.getCurrentItem() == position && pager.isEnableLoading())
                pagerMainTilingView.startTileLoading();
            else
                pagerMainTilingView.moveToPreloadedState();


            // Wired like the main view but in MEASURE_GLASS mode, with its own overlays and
            // without a minimap or touch interceptor.
            GSTilingView pagerMeasureGlassTilingView = (GSTilingView) view.findViewById(R.id.measure_glass_tiling_view);

            pagerMeasureGlassTilingView.setMode(GSTilingView.Mode.MEASURE_GLASS);
            pagerMeasureGlassTilingView.setPosition(position);
            pagerMeasureGlassTilingView.setPager(pager);
            MarkerOverlayView measureGlassMarkerOverlay = (MarkerOverlayView) view.findViewById(R.id.measure_glass_marker_overlay);
            ZoneOverlayView measureGlassZoneOverlay = (ZoneOverlayView) view.findViewById(R.id.measure_glass_zone_overlay);
            TextLinkOverlayView measureGlassTextLinkOverlay = (TextLinkOverlayView) view.findViewById(R.id.measure_glass_text_link_overlay);
            MeasureOverlay2DView measureGlassMeasureOverlay = (MeasureOverlay2DView) view.findViewById(R.id.measure_glass_measure_overlay);

            pagerMeasureGlassTilingView.setMarkerOverlay(measureGlassMarkerOverlay);
            pagerMeasureGlassTilingView.setZoneOverlay(measureGlassZoneOverlay);
            pagerMeasureGlassTilingView.setTextLinkOverlay(measureGlassTextLinkOverlay);
            pagerMeasureGlassTilingView.setMeasureOverlay(measureGlassMeasureOverlay);

            GSTilingViewDatasource measureGlassDataSource = new GSTilingViewDatasource(data.getAddress2D().GetPublisherItem2D(), data.getPageIndex());
            pagerMeasureGlassTilingView.setDataSource(measureGlassDataSource);

            if (pager.getCurrentItem() == position && pager.isEnableLoading())
                pagerMeasureGlassTilingView.startTileLoading();
            else
                pagerMeasureGlassTilingView.moveToPreloadedState();
        } else {
            // A cached view restarts loading on both tiling views whether or not it is the current
            // item.
            pagerMainTilingView = (GSTilingView) view.findViewById(R.id.tilingView);
            pagerMainTilingView.startTileLoading();
            GSTilingView pagerMeasureGlassTilingView = (GSTilingView) view.findViewById(R.id.measure_glass_tiling_view);
            pagerMeasureGlassTilingView.startTileLoading();

        }
        if (mInitialZoomAddresses.containsKey(position)) {
            // remove both returns and consumes the address, so the zoom runs for one instantiation
            // only.
            pagerMainTilingView.zoomTo(mInitialZoomAddresses.remove(position), true);
            pagerMainTilingView.checkPositionAfterRender();
        }

        // addView throws IllegalStateException for a view that already has a parent, so any old
        // parent gives it up first.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        if (mViews.get(position) != null) {
            //removing old useless view
            View oldView = mViews.get(position);
            if (oldView.getParent() != null)
                ((ViewGroup) oldView.getParent()).removeView(oldView);
        }
        mViews.put(position, view);

        // The position tag is what isViewFromObject compares, so it must be set before the view is
        // returned as the page key.
        view.setTag(Integer.valueOf(position));
        // Add to the view pager
        pager.addView(view, 0);

        // The view itself is the key object the pager hands back to destroyItem and
        // isViewFromObject.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Looks the page up by position only; the object argument is not consulted.
        if (mViews.get(position) != null) {
            View view = mViews.get(position);
            GSTilingView pagerTilingView = (GSTilingView) view.findViewById(R.id.tilingView);
            if (pagerTilingView != null) {
                float[] lastZoomRect = pagerTilingView.getLastZoomRect();
                if (lastZoomRect == null) {// sometimes it is null
                    // Falls back to the full-paper zoom rect, so a saved rect exists for this
                    // position after every destroy that reaches here.
                    lastZoomRect = pagerTilingView.getZoomRectForPaperSize();
                }
                mDestroyedViewZoomRects.put(position, lastZoomRect);
                pagerTilingView.setDestroyed();
                // The cache entry is dropped only when the main tiling view is found; otherwise
                // the view stays cached for reuse.
                mViews.remove(position);
            }
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }


    @Override
    public int getCount() {
        return mData.size();
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        if (view == null)
            return false;

        // Pages match by equal position tags, not identity, so any view tagged with the same
        // position counts as that page.
        return view.getTag().equals(((View) object).getTag());
    }
}
