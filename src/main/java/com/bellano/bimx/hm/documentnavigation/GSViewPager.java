/*
 * Extends ViewPager so that each page's GSTilingView, found through the PublisherItemAdapter by
 * page index and view id, gets a touch before the pager does and is loaded or parked as pages
 * change. Many public methods look up the tiling view, and for some also the measure-glass tiling
 * view, of a page and forward a zoom, marker, zone, mini-map or loading call to it, returning a
 * default when that page has no view. A page-change listener is registered only while the pager is
 * attached to a window. It resets the camera of the page being dragged in, puts the page left
 * behind back into its preloaded state, starts tile loading on the page the pager settles on, and
 * reports the new and old pages to the Viewer2D listener. Page handling casts the context to
 * ViewerActivity, so the pager must live in that activity.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bellano.bimx.R;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.hyperdocument.Address2D;

/**
 * Customized ViewPager that lets the tiling views of its pages handle touch events first
 * and manages the loading state of the pages while paging.
 */
public class GSViewPager extends ViewPager {

    /**
     * Set true on attach and false on detach; in the code shown it is only read back through
     * isEnableLoading.
     */
    private boolean enableLoading;
    /**
     * When false, onInterceptTouchEvent claims every touch and onTouchEvent consumes it without
     * scrolling, so neither paging nor the page content reacts.
     */
    private boolean isPagingEnabled = true;

    public void setEnableLoading(boolean enableLoading) {
        this.enableLoading = enableLoading;
    }

    public boolean isEnableLoading() {
        return enableLoading;
    }

    /**
     * Receives onPageSelected each time the pager comes to rest, with the new page, the previous
     * page when it differs, and the previous index.
     */
    private Viewer2D.Viewer2DListener listener;
    private GSViewPagerEventListener mGSViewPagerEventListener;

    //
    // Constructors
    //
    public GSViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GSViewPager(Context context) {
        super(context);
        init();
    }

    //
    // Public methods
    //


    public void setListener(Viewer2D.Viewer2DListener listener) {
        this.listener = listener;
    }

    public Viewer2D.Viewer2DListener getListener() {
        return listener;
    }

    public void setGSViewPagerEventListener(GSViewPagerEventListener gsViewPagerEventListener) {
        this.mGSViewPagerEventListener = gsViewPagerEventListener;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.isPagingEnabled = pagingEnabled;
    }

    //
    // Overridden methods
    //

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        enableLoading = true;
        // Adding here and removing in onDetachedFromWindow keeps mChangeListener registered only
        // while the pager is attached.
        addOnPageChangeListener(mChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeOnPageChangeListener(mChangeListener);
        enableLoading = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void setCurrentItem(int item) {
        // Parks the page being left before the jump. When the pager later reports idle,
        // mChangeListener starts loading on the page it rests on, including the same page if that
        // page is still preloaded.
        moveToPreloadedState();
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        moveToPreloadedState();
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isPagingEnabled) {
            // Returning true takes the gesture away from the children; onTouchEvent then swallows
            // it as well.
            return true;
        }

        // Let the tiling view of the current page handle the touch first
        GSTilingView tilingView = findTilingView(getCurrentItem());
        if (tilingView != null) {
            // If the current page's tiling view consumes the event, returning false keeps the
            // pager from intercepting, so the page keeps the gesture and no swipe starts.
            if (tilingView.onHandleTouch(ev)) {
                return false;
            }
        }

        // Any exception from the base interception is logged and treated as no interception, so
        // the event stays with the child.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Throwable throwable) {
            Log.w("GSViewPager", "onInterceptTouchEvent () - IllegalArgumentException thrown! Wrong pointer index found in MotionEvent!");
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isPagingEnabled) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Needs a PublisherItemAdapter to be set; the adapter stores the address for that page
     * position.
     */
    public void setInitialZoomAddressForPage(int position, Address2D address) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        adapter.setInitialZoomAddressForPage(position, address);
    }

    public View getViewRootForPage(int page) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            View view = adapter.getView(page);

            if (view != null) {
                return view;
            }
        }

        Log.w("GSViewPager", "getViewRootForPage () - View root not found!");
        return null;
    }

    /**
     * Searches the adapter's root view for the page by the tilingView id. Null comes back if the
     * adapter, the page view or the id is missing, but the warning is logged only for a missing
     * adapter or page view.
     */
    public GSTilingView findTilingView(int page) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            View view = adapter.getView(page);

            if (view != null) {
                return (GSTilingView) view.findViewById(R.id.tilingView);
            }
        }

        Log.w("GSViewPager", "findTilingView () - View not found!");
        return null;
    }

    public View findMeasureGlassContentView(int page) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            View view = adapter.getView(page);

            if (view != null) {
                return view.findViewById(R.id.measure_glass_content_view);
            }
        }

        Log.w("GSViewPager", "findMeasureGlassContentView () - View not found!");
        return null;
    }

    public GSTilingView findMeasureGlassTilingView(int page) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            View view = adapter.getView(page);

            if (view != null) {
                return (GSTilingView) view.findViewById(R.id.measure_glass_tiling_view);
            }
        }

        Log.w("GSViewPager", "findMeasureGlassTilingView () - View not found!");
        return null;
    }

    public void startTileLoading() {
        GSTilingView tilingView = findTilingView(getCurrentItem());
        if (tilingView != null) {
            tilingView.startTileLoading();
        }

        tilingView = findMeasureGlassTilingView(getCurrentItem());
        if (tilingView != null) {
            tilingView.startTileLoading();
        }
    }

    public PublisherItemPage getPublisherItemPage(int page) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            PublisherItemPage publisherItemPage = adapter.getPublisherItemPage(page);

            return publisherItemPage;
        }

        return null;
    }

    /**
     * Falls back to the zoom rect the adapter kept for a page whose view was destroyed, so an
     * off-screen page still reports its last rect; null when neither exists.
     */
    public float[] getZoomRect(int page) {
        GSTilingView tilingView = findTilingView(page);
        if (tilingView != null) {
            return tilingView.getZoomRectForPaperSize();
        } else {
            PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
            if (adapter != null) {
                float[] result = adapter.getDestroyedViewZoomRect(page);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Unlike getZoomRect, there is no fallback for pages whose view was destroyed.
     */
    public float[] getNormalizedZoomRect(int page) {
        GSTilingView tilingView = findTilingView(page);
        if (tilingView != null) {
            return tilingView.getZoomRect();
        }

        return null;
    }

    public float getCurrentScale(int page) {
        GSTilingView tilingView = findTilingView(page);
        if (tilingView != null) {
            return tilingView.getScale();
        }

        // Neutral scale for a page with no view, so callers need no null check.
        return 1.0f;
    }

    public void fitToScreen(int page) {
        GSTilingView tilingView = findTilingView(page);
        if (tilingView != null) {
            tilingView.fitToScreen();
        }
    }

    /**
     * Acts on the current page only, not on the measure-glass view.
     */
    public void actualSize(float paperSize) {
        GSTilingView tilingView = findTilingView(getCurrentItem());
        if (tilingView != null) {
            tilingView.setScaleFromActSize(paperSize);
        }
    }

    /**
     * Walks every page index of the adapter and updates both the main and the measure-glass tiling
     * view; pages without a view are skipped, each logging a warning.
     */
    public void setMarkersEnabled(boolean enabled) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                GSTilingView tilingView = findTilingView(i);
                if (tilingView != null) {
                    tilingView.setMarkersEnabled(enabled);
                }
                tilingView = findMeasureGlassTilingView(i);
                if (tilingView != null) {
                    tilingView.setMarkersEnabled(enabled);
                }
            }
        }
    }

    public void setZonesEnabled(boolean enabled) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                GSTilingView tilingView = findTilingView(i);
                if (tilingView != null) {
                    tilingView.setZonesEnabled(enabled);
                }
                tilingView = findMeasureGlassTilingView(i);
                if (tilingView != null) {
                    tilingView.setZonesEnabled(enabled);
                }
            }
        }
    }

    /**
     * Only the current page is parked; other pages keep their state.
     */
    public void moveToPreloadedState() {
        GSTilingView tilingView = findTilingView(getCurrentItem());
        if (tilingView != null) {
            tilingView.moveToPreloadedState();
        }
        tilingView = findMeasureGlassTilingView(getCurrentItem());
        if (tilingView != null) {
            tilingView.moveToPreloadedState();
        }
    }

    /**
     * Unlike markers and zones, only the main tiling view of each page is updated.
     */
    public void setMiniMapEnable(boolean enable) {
        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); ++i) {
                GSTilingView tilingView = findTilingView(i);
                if (tilingView != null) {
                    tilingView.setMiniMapEnable(enable);
                }
            }
        }
    }

    public float[] getHighestZoomRect(int page) {
        GSTilingView tilingView = findTilingView(page);
        if (tilingView != null) {
            return tilingView.getZoomRectHighestLevelPaperSize();
        }
        return null;
    }

    public Bitmap getCaptureScreen() {
        Bitmap bm = null;
        GSTilingView tilingView = findTilingView(getCurrentItem());
        if (tilingView != null) {
            bm = tilingView.getCaptureScreen();
        }
        return bm;
    }

    /**
     * Forwarded unchanged; dropped when no event listener has been set.
     */
    public void onTilingViewStateChanged(int index, GSTilingView.PageState newState) {
        if (mGSViewPagerEventListener != null) {
            mGSViewPagerEventListener.onTilingViewStateChanged(index, newState);
        }
    }

    public void onAllTileBitmapsLoaded(int index) {
        if (mGSViewPagerEventListener != null) {
            mGSViewPagerEventListener.onAllTileBitmapsLoaded(index);
        }
    }

    //
    // Helper methods
    //
    private void init() {
    }

    //
    // Inner classes
    //
    private OnPageChangeListener mChangeListener = new OnPageChangeListener() {
        // Page index current when the pager last came to rest or a drag started; the scroll,
        // selection and idle handling all compare against it.
        private int mLastPagePosition = 0;
        // Set when a drag starts and cleared on the first scroll callback after it, so the camera
        // reset below runs once per drag.
        private boolean mDragStarted = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (mDragStarted) {
                mDragStarted = false;
                GSTilingView tilingView = null;
                // position is the left page of the visible pair. With last page 3, a swipe toward
                // page 4 reports position 3, so page 4 is reset; a swipe toward page 2 reports
                // position 2, so page 2 is reset.
                if (mLastPagePosition == position) {
                    tilingView = findTilingView(position + 1);
                } else {
                    tilingView = findTilingView(position);
                }

                if (tilingView != null) {
                    tilingView.resetCamera();
                }

                Viewer2D viewer2D = ((ViewerActivity)getContext()).getViewer2D();
                // The measure-glass view only needs resetting while measure mode is on.
                if (viewer2D.isInMeasureMode()) {
                    if (mLastPagePosition == position) {
                        tilingView = findMeasureGlassTilingView(position + 1);
                    } else {
                        tilingView = findMeasureGlassTilingView(position);
                    }

                    if (tilingView != null) {
                        tilingView.resetCamera();
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            Viewer2D vw = ((ViewerActivity) getContext()).getViewer2D();
            if (vw.isInMeasureMode()) {
                // leave measure mode when another page gets selected
                vw.toggleMeasureMode2D();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    int currentPage = getCurrentItem();

                    // move the previous page back to preloaded state if the page changed
                    GSTilingView tilingView = findTilingView(mLastPagePosition);
                    // With last page 3 and rest on page 4, page 3 is parked and page 4 starts
                    // loading; with rest on page 3 again, nothing is parked.
                    if (tilingView != null && mLastPagePosition != currentPage) {
                        tilingView.moveToPreloadedState();
                    }

                    tilingView = findMeasureGlassTilingView(mLastPagePosition);
                    if (tilingView != null && mLastPagePosition != currentPage) {
                        tilingView.moveToPreloadedState();
                    }

                    tilingView = findTilingView(currentPage);
                    // On an unchanged page, loading restarts only if that page was put back into
                    // the preloaded state, for example by setCurrentItem, so an already loading or
                    // loaded page is not restarted.
                    if (tilingView != null && (mLastPagePosition != currentPage
                            || mLastPagePosition == currentPage && GSTilingView.PageState.PRELOADED.equals(tilingView.getState()))) {
                        tilingView.startTileLoading();
                        tilingView.fadeMarkers();
                        tilingView.fadeZones();
                    }

                    tilingView = findMeasureGlassTilingView(currentPage);
                    if (tilingView != null && (mLastPagePosition != currentPage
                            || mLastPagePosition == currentPage && GSTilingView.PageState.PRELOADED.equals(tilingView.getState()))) {
                        tilingView.startTileLoading();
                        tilingView.fadeMarkers();
                        tilingView.fadeZones();
                    }

                    if (listener != null) {
                        PublisherItemPage oldPage = null;
                        PublisherItemAdapter adapter = (PublisherItemAdapter) getAdapter();
                        if (adapter != null) {
                            // oldPage stays null when the pager settled back on the same page; the
                            // listener is still called on every idle.
                            if (mLastPagePosition != currentPage) {
                                oldPage = adapter.getPublisherItemPage(mLastPagePosition);
                            }
                            listener.onPageSelected(adapter.getPublisherItemPage(getCurrentItem()), oldPage, mLastPagePosition);
                        }
                    }

                    // Updated only after the listener call, so the listener receives the previous
                    // index.
                    mLastPagePosition = currentPage;
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // save the current position before new dragging
                    mLastPagePosition = getCurrentItem();
                    mDragStarted = true;
                    break;
            }
        }
    };

    /**
     * Receives the tiling-view events that onTilingViewStateChanged and onAllTileBitmapsLoaded
     * forward.
     */
    public interface GSViewPagerEventListener {
        void onTilingViewStateChanged(int index, GSTilingView.PageState newState);
        void onAllTileBitmapsLoaded(int index);
    }
}
