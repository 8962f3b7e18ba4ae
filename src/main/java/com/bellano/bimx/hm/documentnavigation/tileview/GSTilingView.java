/*
 * Draws one page of a multi-resolution tiled image as a pannable, zoomable Android view, using a
 * camera made of a global offset and a scale that maps page coordinates to screen pixels.
 * setDataSource builds a tree of tile entries for every resolution. Each draw then picks a level
 * from the scale, collects the visible tiles that have bitmaps (falling back to parent or child
 * tiles and to the thumbnail), asks the TileQueue for missing tiles and releases bitmaps no longer
 * drawn. Gesture callbacks and background animation threads move the camera, and a PageState
 * machine decides whether tiles are requested, filtered or drawn at all. The marker, zone,
 * text-link and measure overlays receive the scale and visible rect on every draw, and a NORMAL
 * view forwards actions to a companion MEASURE_GLASS view.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.TouchInterceptorView;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.gesture.ClickGestureRecognizer;
import com.bellano.bimx.gesture.Pan2GestureRecognizer;
import com.bellano.bimx.gesture.PanGestureRecognizer;
import com.bellano.bimx.gesture.PinchGestureRecognizer;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.marker.ElemLink;
import com.bellano.bimx.hm.documentnavigation.marker.Marker2D;
import com.bellano.bimx.hm.documentnavigation.marker.TextLink;
import com.bellano.bimx.hm.documentnavigation.marker.ZoneStamp;
import com.bellano.bimx.hm.documentnavigation.tileview.debug.TilingViewStatView;
import com.bellano.bimx.hm.hyperdocument.Address;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.measure.MeasureController;
import com.bellano.bimx.measure.MeasureOverlay2DView;
import com.bellano.bimx.utils.GSBitmap;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.XLog;

import java.util.ArrayList;

/**
 * The context must be a ViewerActivity, since many methods cast to it. The four overlays must be
 * set before setDataSource, which configures them. The pager must be set before the first draw,
 * because prepareRenderList asks it for the current item. Gestures arrive only after
 * setTouchInterceptorView has registered the recognizers.
 */
public class GSTilingView extends View implements PanGestureRecognizer.GestureListener, PinchGestureRecognizer.GestureListener, Pan2GestureRecognizer.GestureListener, ClickGestureRecognizer.GestureListener {

    /**
     * INITIAL is the state after construction. PRELOADED and ACTIVE_MOVING both draw the preview
     * plus the list rendered in the last idle frame. Only ACTIVE_IDLE rebuilds the tile list,
     * requests tiles and draws with bitmap filtering. DESTROYED draws only the background.
     */
    public enum PageState {
        INITIAL,
        PRELOADED,
        ACTIVE_IDLE,
        ACTIVE_MOVING,
        DESTROYED,
    }

    /**
     * A MEASURE_GLASS view skips marker, zone and text-link rendering, and gives the measure
     * overlay both its own visible rect and that of the NORMAL view at the same pager position.
     */
    public enum Mode {
        NORMAL,
        MEASURE_GLASS
    }

    /**
     * Static, so it is shared by every instance. onPinchBegin sets it and onPinchEnd clears it,
     * and ZoomThread and ZoomThreadAroundXY return at once when they start while it is set.
     */
    private static boolean mZoomInProgress = false;

    private Mode mMode = Mode.NORMAL;

    private GSTilingViewDatasource mDataSource;

    private Paint mPaint;

    /**
     * Page-to-screen mapping used throughout: screen = offset + page * mScale. For example, an
     * offset of -200 with scale 2 puts page x 150 at screen x 100.
     */
    private float mGlobalOffsetX = 0;
    private float mGlobalOffsetY = 0;
    private PageState mState = PageState.INITIAL;

    /**
     * Reported to onTilingViewPanPinchFinished to say whether the gesture actually moved the view;
     * it is reset at gesture begin and set on each move.
     */
    private boolean mViewChangedDuringPanning = false;
    private boolean mViewChangedDuringPinch = false;

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public float getGlobalOffsetX() {
        return mGlobalOffsetX;
    }

    public float getGlobalOffsetY() {
        return mGlobalOffsetY;
    }

    public MeasureOverlay2DView getMeasureOverlay2DView() {
        return mMeasureOverlay;
    }

    /**
     * One tile node. x, y, width and height are in page units, the same space as the data source
     * width and height. Level -1 marks the thumbnail preview entry.
     */
    public static class BitmapEntry {

        /**
         * Log tag used by debugPrint.
         */
        private static final String TILE_TAG = "tile_info";
        public GSBitmap bitmap;
        public float x;
        public float y;
        public float width;
        public float height;
        /**
         * whether the tile is drawn in the current frame
         */
        public boolean render;
        public int rowIndex;
        public int colIndex;
        /**
         * Set in setDataSource to 1 / multiplier[resolutions - level - 1]; with three resolutions,
         * level 0 gets 1/4 and level 2 gets 1. Only drawBoundingRect reads it.
         */
        public float scale;
        public int level = 0;
        /**
         * True for the first of the two lists built per resolution. During drawing it doubles the
         * width scale, so an extra tile's bitmap fills its page area when it is half the pixel
         * width of a normal tile.
         */
        public boolean extra = false;
        /**
         * Checked before a tile is queued, so a tile already marked is not requested again. It is
         * reset here whenever the tile's bitmap is released.
         */
        public boolean waitingForLoad = false;
        /**
         * Links form a tree that alternates normal and extra tiles: each extra tile has one normal
         * child at the same position, and up to four extra children come from the next finer
         * level.
         */
        public ArrayList<BitmapEntry> mChildrenTiles;
        public BitmapEntry mParentTile;

        /**
         * The child list is created on the first add, so a tile with no children keeps a null
         * list; allChildLoaded and renderHigherLevelTilesForParent rely on this.
         */
        public void addChildTile(BitmapEntry bitmapEntry) {
            if (mChildrenTiles == null) {
                mChildrenTiles = new ArrayList<BitmapEntry>();
            }
            mChildrenTiles.add(bitmapEntry);
        }

        /**
         * Logs the subtree, indenting four underscores per depth. It prints the level and 0 for
         * extra or 1 for normal tiles, plus whether the tile is flagged for the current frame.
         */
        public void debugPrint(int indent) {
            String ind = "";
            for (int i = 0; i < indent; i++) {
                ind += "_";
            }
            XLog.d(TILE_TAG, ind + "[" + level + "/" + (extra ? 0 : 1) + "]: " + (render ? "***Render" : " -- "));
            if (mChildrenTiles != null) {
                for (BitmapEntry tile : mChildrenTiles) {
                    tile.debugPrint(indent + 4);
                }
            }
        }

        /**
         * Maps the bitmap's own pixel bounds through the draw matrix to get the tile's screen
         * rect. The bitmap must be non-null.
         */
        public RectF getBoundingRect(Matrix matrix)
        {
            float width = bitmap.getBitmap().getWidth();
            float height = bitmap.getBitmap().getHeight();
            RectF boundingRect = new RectF(0, 0, width, height);
            matrix.mapRect(boundingRect);
            return boundingRect;
        }
        /**
         * Uses the same page-to-screen mapping as isTileVisible, then labels the rect with row,
         * column and scale.
         */
        public void drawBoundingRect(GSTilingView tilingView, Canvas canvas, Paint p) {
            float left = tilingView.mGlobalOffsetX + x * tilingView.mScale;
            float top = tilingView.mGlobalOffsetY + y * tilingView.mScale;
            float right = left + width * tilingView.mScale;
            float bottom = top + height * tilingView.mScale;

            canvas.drawRect(left, top, right, bottom, p);
            canvas.drawText("   row: " + rowIndex, left, top + 20, p);
            canvas.drawText("   col: " + colIndex, left, top + 50, p);
            canvas.drawText(" scale: " + scale, left, top + 80, p);
        }

        /**
         * Returns false when there is no child list, so a leaf tile never counts as fully loaded.
         */
        public boolean allChildLoaded() {
            if (mChildrenTiles == null) {
                return false;
            }
            for (BitmapEntry tile : mChildrenTiles) {
                if (tile.bitmap == null) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Holds two lists per resolution. Index 2i is the extra list and 2i+1 the normal list of
     * resolution i, so the index from calculateLevelByScale addresses it directly.
     */
    private ArrayList<ArrayList<BitmapEntry>> mLevels;
    private MiniMapView mMiniMapView;
    private TileQueue mQueue;
    private int mTileWidthPx;
    private int mTileHeightPx;
    /**
     * The pinch centre is kept relative to the offset captured at pinch begin. onPinch scales it
     * to keep the same page point under the fingers.
     */
    private float mPinchCenterX;
    private float mPinchCenterY;
    private float mPinchGlobalOffsetX;
    private float mPinchGlobalOffsetY;
    /**
     * Camera setup waits for the first draw, because the measured view size is needed. Until then,
     * setZoomRect and zoomTo only store their requests.
     */
    private boolean mFirstTimeDraw = true;
    private float mScale = 1.0f;
    /**
     * Scale at pinch begin. A pinch factor is always applied to this value, not to the running
     * scale.
     */
    private float mLastScale;

    /**
     * Pending camera requests that firstTimeRender applies. An address takes priority over a zoom
     * rect.
     */
    private float[] mInitialZoomRect;
    private float mInitialScale;
    private Address2D mInitialAddress2D;

    private float mLastY = -1;
    private BitmapEntry mPreviewBitmap;
    float[] mValues = new float[9];
    /**
     * Index into mLevels of the level drawn in the last frame; it stays -1 until a data source is
     * set. A change of level clears all queued requests.
     */
    private int mCurrentLevelIndex = -1;
    /**
     * Visible part of the page as fractions 0..1 (left, top, right, bottom), clamped to the page.
     * getZoomRect refreshes it and returns this same array.
     */
    private float[] mZoomRect = new float[4];
    /**
     * Same fractions as mZoomRect but unclamped, so values are negative or above 1 when empty
     * space shows around the page. The overlays receive this rect.
     */
    private float[] mVisibleRect = new float[4];
    /**
     * Reused for every tile in a frame; it is reset before each one.
     */
    Matrix matrix = new Matrix();
    /**
     * Scale before the current pinch. prepareRenderList treats mOldScale > mScale as zooming out
     * and then falls back to finer child tiles instead of coarser parents.
     */
    private float mOldScale;
    /**
     * Set from getZoomRect at the end of a pinch zoom and exposed through getLastZoomRect.
     */
    private float[] mLastZoomRect;

    // animate
    private ZoomThread mZoomThread;
    private PanGestureRecognizer mPanGestureRecognizer;
    private PinchGestureRecognizer mPinchGestureRecognizer;
    private Pan2GestureRecognizer mPan2GestureRecognizer;
    private ClickGestureRecognizer mClickGestureRecognizer;

    /**
     * Consumed by the next draw, which snaps the offset to the border targets without animating.
     */
    private boolean mCheckBorders;
    /**
     * Consumed by the next draw, which runs checkTranslate(false) unless border snapping already
     * ran in that frame.
     */
    private boolean mCheckPositionAfterRender;
    /**
     * Set when a pinch ended beyond the maximum scale. While it is set, onPinch skips its
     * resistance branch.
     */
    private boolean mOverMaxScaleBack;
    /**
     * The 3 values per level: lower scale bound, threshold for switching to the second tile list, upper scale bound
     */
    private float[][] LEVELS = {{0.00f, 0.8f, 1.5f}, {1.5f, 2.2f, 3.0f}, {3.0f, 4.0f, 5.0f}, {5.0f, 6.5f, 8.0f}, {8.0f, 9.5f, 11.0f}, {11.0f, 13.0f, 15.0f}, {15.0f, 17.0f, 19.0f}, {19.0f, 21.0f, 23.0f}, {23.0f, 25.0f, 27.0f}, {27.0f, 29.0f, 31.0f}, {31.0f, 33.0f, 35.0f}, };
    private AnimateThread mAnimateThread;
    /**
     * Border targets written by checkLeft, checkRight, checkTop and checkBottom. The flags below
     * record whether an axis already got a target in the current check.
     */
    float mPanAnimatemGlobalOffsetXTo;
    float mPanAnimatemGlobalOffsetYTo;
    private float[] panDown = new float[2];
    boolean mPanAnimateY = false;
    boolean mPanAnimateX = false;

    /**
     * Time of the last single tap in elapsedRealtime milliseconds; a second tap within 300 ms
     * counts as a double tap.
     */
    private long mLastClickTime;
    /**
     * Touch-down position and drag distance used by onHandleTouch.
     */
    private float[] down = new float[2];
    private float[] dist = new float[2];
    private boolean mClickInProgress = false;

    /**
     * Copy of the list drawn in the last ACTIVE_IDLE frame. Non-idle frames draw it again instead
     * of picking tiles anew.
     */
    private ArrayList<BitmapEntry> mLastRenderedList;

    private GSViewPager pager;
    private int position;
    private boolean mMiniMapEnable;
    private Paint mDebugPaint;

    /**
     * Compile-time switch; when true, the current state is drawn as text.
     */
    private static final boolean DEBUG_DRAW = false;
    // padding subtracted from the view size in the tile visibility check
    private static final int DEBUG_PADDING = 0;
    /**
     * Created in firstTimeRender, which _onDraw always runs before it first fills the background.
     */
    Paint mBackgroundPaint;

    private Paint mDebugPaint2;

    /**
     * Stops the queue and releases every tile bitmap but keeps the preview. It does not change the
     * state; callers such as moveToPreloadedState and setDestroyed do that.
     */
    public void stopTileLoading() {
        Log.w("GSTilingView", "stop tile loading at position: " + position);
        invalidateUI();
        if (mQueue != null) {
            mQueue.stopProcessing();
        }
        cleanUpBitmaps(false);
    }

    /**
     * Does nothing while already ACTIVE_IDLE or ACTIVE_MOVING, so callers that need a restart
     * first move to PRELOADED or INITIAL. Any old queue is stopped, detached and cleared before a
     * new one is created and started. Entering ACTIVE_IDLE at the end makes the next draw request
     * visible tiles.
     */
    public synchronized void startTileLoading() {
        Log.w("GSTilingView", "start tile loading at position: " + position);
        if (PageState.ACTIVE_IDLE.equals(mState) || PageState.ACTIVE_MOVING.equals(mState)) {
            return;
        }
        if (mQueue != null) {
            mQueue.stopProcessing();
            mQueue.setTilingView(null);
            mQueue.clear();
        }
        mQueue = new TileQueue(mDataSource, this);
        mQueue.startProcessing();
        mMiniMapEnable = SettingsHelper.isMapEnabled(getContext());
        loadPreview();
        mMarkerOverlay.loadMarkers();
        mZoneOverlay.loadZones();
        mTextLinkOverlay.loadTextLinks();
        mTextLinkOverlay.loadElemLinks();
        if (debugView != null) {
            mQueue.setDebugView(debugView);
        }
        setState(PageState.ACTIVE_IDLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        invalidate();
    }

    /**
     * Loads the thumbnail preview if it is not loaded yet.
     */
    public void loadPreview() {
        // Fetches the thumbnail only when it is missing, and hands it to the mini map if one is
        // set.
        if (mPreviewBitmap.bitmap == null) {
            mPreviewBitmap.bitmap = mDataSource.GetThumbnail();
            if (mMiniMapView != null) {
                mMiniMapView.setPreview(mPreviewBitmap.bitmap);
                setMiniMapEnable(mMiniMapEnable);
            }
            mPreviewBitmap.render = true;
        }
    }

    /**
     * Each overlay must be set before setDataSource and before any draw, because invalidateUI and
     * _onDraw call them without null checks.
     */
    private TilingViewStatView debugView;
    private MarkerOverlayView mMarkerOverlay;
    private ZoneOverlayView mZoneOverlay;
    private TextLinkOverlayView mTextLinkOverlay;
    private MeasureOverlay2DView mMeasureOverlay;

    public void setDebugView(TilingViewStatView debugView) {
        this.debugView = debugView;
    }

    public TilingViewStatView getDebugView() {
        return debugView;
    }

    public void setMiniMap(MiniMapView miniMapView) {
        mMiniMapView = miniMapView;
    }

    /**
     * Resets the scale to 1 and sets mFirstTimeDraw, so the next draw recomputes the fitted,
     * centred camera. mQueue must be non-null.
     */
    public void resetCamera() {
        mScale = 1.0f;
        mFirstTimeDraw = true;
        invalidateUI();
        mQueue.startProcessing();
    }

    /**
     * Reacts only after the first draw, only when the orientation flips between landscape and
     * portrait, and only on the pager's current page. If the whole page was visible (zoom rect
     * within 0.01 of every edge), the camera is reset to fit; otherwise tiles reload at the kept
     * offset. checkTranslate then pulls the page back inside its borders and returns to
     * ACTIVE_IDLE.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!mFirstTimeDraw) {
            if (((w > h && oldw < oldh) || w < h && oldw > oldh) && pager.getCurrentItem() == position) {
                moveToPreloadedState();
                if (!(mZoomRect[0] <= 0.01 && mZoomRect[1] <= 0.01 && mZoomRect[2] >= 0.99 && mZoomRect[3] >= 0.99)) {
                    startTileLoading();
                } else {
                    resetCamera();
                    firstTimeRender(true);
                }
                checkTranslate();
            }
        }
    }

    /**
     * Redraws this view and all four overlays, then updates the measure controller.
     */
    private void invalidateUI() {
        invalidate();
        mMarkerOverlay.invalidate();
        mZoneOverlay.invalidate();
        mTextLinkOverlay.invalidate();
        mMeasureOverlay.invalidate();
        notifyMeasureControllerViewInvalidated();
    }

    /**
     * Acts only when the viewer is in measure mode with the measure view visible. A glass view
     * keeps its own render rect, and the controller is notified only once the overlay has a valid
     * rect.
     */
    private void notifyMeasureControllerViewInvalidated() {
        Viewer2D viewer2D = ((ViewerActivity) getContext()).getViewer2D();
        if (viewer2D != null && viewer2D.isInMeasureMode() && viewer2D.isMeasureViewVisible()) {
            mMeasureOverlay.setCurrentScale(mScale);
            if (mMode != Mode.MEASURE_GLASS) {
                mMeasureOverlay.setRenderRect(mVisibleRect);
            }
            if (mMeasureOverlay.hasValidRenderRect()) {
                viewer2D.getMeasureController().onMeasureViewInvalidated();
            }
        }
    }

    public void setMarkerOverlay(MarkerOverlayView markerOverlay) {
        mMarkerOverlay = markerOverlay;
    }

    public void setZoneOverlay(ZoneOverlayView zoneOverlay) {
        mZoneOverlay = zoneOverlay;
    }

    public void setTextLinkOverlay(TextLinkOverlayView textLinkOverlay) {
        mTextLinkOverlay = textLinkOverlay;
    }

    public void setMeasureOverlay(MeasureOverlay2DView measureOverlay2DView) {
        mMeasureOverlay = measureOverlay2DView;
    }

    public ArrayList<Marker2D> get2DMarkers() {
        return mDataSource.get2DMarkers();
    }

    public ArrayList<ZoneStamp> getZoneStamps() {
        return mDataSource.getZoneStamps();
    }

    public ArrayList<TextLink> getTextLinks() {
        return mDataSource.getTextLinks();
    }

    public ArrayList<ElemLink> getElemLinks() {
        return mDataSource.getElemLinks();
    }

    /**
     * left = zoomRect[0]; top = zoomRect[1]; right = zoomRect[2]; bottom  = zoomRect[3];
     */
    public void setZoomRect(float[] zoomRect, float scale) {
        if (mFirstTimeDraw) {
            mInitialZoomRect = zoomRect;
            mInitialScale = scale;
        } else {
            setupCameraFromZoomRect(zoomRect, scale);
        }
    }

    /**
     * Places page point (left, top) at the screen origin. For example, left 100 with scale 2 gives
     * an offset of -200. Right and bottom are ignored.
     */
    private void setupCameraFromZoomRect(float[] zoomRect, float scale) {
        mGlobalOffsetX = -zoomRect[0] * scale;
        mGlobalOffsetY = -zoomRect[1] * scale;
        mScale = scale;
        invalidateUI();
    }

    /**
     * Sets the camera directly, with no border checks.
     */
    public void setGlobalOffsetAndScale(float mGlobalOffsetX, float mGlobalOffsetY, float mScale) {
        this.mGlobalOffsetX = mGlobalOffsetX;
        this.mGlobalOffsetY = mGlobalOffsetY;
        this.mScale = mScale;
        invalidateUI();
    }

    public float getScale() {
        return mScale;
    }

    /**
     * The target scale is tofit * zoom. Here tofit is the data source paper width times 1000
     * divided by the screen width in millimetres, and zoom is the fit-width scale (screen pixels /
     * page width). For example, zoom 0.5 with tofit 4 gives 2. ZoomThread animates there from the
     * current scale.
     */
    public void setScaleFromActSize(float zoomScale) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // applyDimension gives the pixels in one millimetre, so widthPixels divided by it is the
        // screen width in mm.
        float pxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        float screenWidthMm = metrics.widthPixels / pxPerMm;
        float tofit = mDataSource.GetPapterWidth() * 1000 / screenWidthMm;

        float zoom;
        float imageWidth = mDataSource.GetWidth();
        float screenWidth = metrics.widthPixels;
        zoom = screenWidth / imageWidth;

        float zoomSelect = tofit * zoom;
        mZoomThread = new ZoomThread(this, mScale, zoomSelect, false);
        mZoomThread.start();
    }

    /**
     * Text links share the marker toggle; setDataSource also enables text links from the marker
     * setting.
     */
    public void setMarkersEnabled(boolean enabled) {
        if (enabled) {
            mMarkerOverlay.setVisibility(View.VISIBLE);
            mTextLinkOverlay.setVisibility(View.VISIBLE);
        } else {
            mMarkerOverlay.setVisibility(View.GONE);
            mTextLinkOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the marker overlay reports its markers not loaded, and stamps the current
     * time on it. A NORMAL view repeats this on its glass view; the glass view does not forward
     * further, which stops the recursion.
     */
    public void fadeMarkers() {
        if (mMarkerOverlay != null && !mMarkerOverlay.markersLoaded()) {
            mMarkerOverlay.setLastActionTS(System.currentTimeMillis());
            if (mMode == Mode.NORMAL) {
                GSTilingView measureGlassTilingView = ((ViewerActivity) getContext()).getViewer2D().getPager().findMeasureGlassTilingView(position);
                if (measureGlassTilingView != null) {
                    measureGlassTilingView.fadeMarkers();
                }
            }
        }
    }

    /**
     * Hides with GONE, so a hidden zone overlay takes no layout space.
     */
    public void setZonesEnabled(boolean enabled) {
        if (enabled) {
            mZoneOverlay.setVisibility(View.VISIBLE);
        } else {
            mZoneOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as fadeMarkers, applied to the zone overlay.
     */
    public void fadeZones() {
        if (mZoneOverlay != null && !mZoneOverlay.zonesLoaded()) {
            mZoneOverlay.setLastActionTS(System.currentTimeMillis());
            if (mMode == Mode.NORMAL) {
                GSTilingView measureGlassTilingView = ((ViewerActivity) getContext()).getViewer2D().getPager().findMeasureGlassTilingView(position);
                if (measureGlassTilingView != null) {
                    measureGlassTilingView.fadeZones();
                }
            }
        }
    }

    public void setTextLinksEnabled(boolean enabled) {
        if (enabled) {
            mTextLinkOverlay.setVisibility(View.VISIBLE);
        } else {
            mTextLinkOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as fadeMarkers, applied to the text-link overlay.
     */
    public void fadeTextLinks() {
        if (mTextLinkOverlay != null && !mTextLinkOverlay.textLinksLoaded()) {
            mTextLinkOverlay.setLastActionTS(System.currentTimeMillis());
            if (mMode == Mode.NORMAL) {
                GSTilingView measureGlassTilingView = ((ViewerActivity) getContext()).getViewer2D().getPager().findMeasureGlassTilingView(position);
                if (measureGlassTilingView != null) {
                    measureGlassTilingView.fadeTextLinks();
                }
            }
        }
    }

    /**
     * zooms out so that the whole page fits into the view
     */
    public void fitToScreen() {

        // Same as zoomOut.
        zoomOut();
    }

    /**
     * Fits the whole page into the view. When the page is relatively wider than the view, its
     * width is fitted; otherwise its height. For example, a 2000x1000 page in a 1000x1000 view
     * gives scale 0.5. The change is animated by ZoomThread.
     */
    public void zoomOut() {
        float height = getMeasuredHeight();
        float width = getMeasuredWidth();
        float zoomScale;
        if (mDataSource.GetWidth() / mDataSource.GetHeight() > width / height) {
            zoomScale = width / mDataSource.GetWidth();
        } else {
            zoomScale = height / mDataSource.GetHeight();
        }

        mZoomThread = new ZoomThread(this, mScale, zoomScale, false);
        mZoomThread.start();
    }

    /**
     * Does nothing without a mini map. Its parent container is hidden when disabled, and also
     * while the whole page is visible within a 1% tolerance.
     */
    public void setMiniMapEnable(boolean enable) {
        if (mMiniMapView == null) {
            return;
        }
        mMiniMapEnable = enable;
        if (!enable) {
            ((View) mMiniMapView.getParent()).setVisibility(View.GONE);
        } else {
            if (mZoomRect[0] <= 0.01 && mZoomRect[1] <= 0.01 && mZoomRect[2] >= 0.99 && mZoomRect[3] >= 0.99) {
                ((View) mMiniMapView.getParent()).setVisibility(View.GONE);
            } else {
                ((View) mMiniMapView.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * zoom rect and scale calculated for an address
     */
    public class ZoomRectScaleInfo {

        /**
         * Zoom rect in page units (left, top, right, bottom), as setZoomRect expects.
         */
        private float[] mZoomRect;
        private float mScale;

        public ZoomRectScaleInfo(float[] zoomRect, float scale) {
            mZoomRect = zoomRect;
            mScale = scale;
        }

        public float[] getZoomRect() {
            return mZoomRect;
        }

        public float getScale() {
            return mScale;
        }
    }

    /**
     * rect on highest paper level
     */
    public float[] getZoomRectHighestLevelPaperSize() {
        // Refreshes mZoomRect first, then scales the fractions by the full size. For example, left
        // 0.25 on a full width of 8000 gives 2000.
        getZoomRect();
        return new float[] {mZoomRect[0] * mDataSource.GetFullWidth(), mZoomRect[1] * mDataSource.GetFullHeight(), mZoomRect[2] * mDataSource.GetFullWidth(), mZoomRect[3] * mDataSource.GetFullHeight()};
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPager(GSViewPager pager) {
        this.pager = pager;
    }

    public GSViewPager getPager() {
        return pager;
    }

    /**
     * Animates around the tapped point to the maximum scale. That scale is tofit * zoom / 100 (the
     * same terms as setScaleFromActSize) times the application's getMaxScaleInZoom; for example,
     * tofit 4, zoom 0.5 and a maximum of 200 give 4.
     */
    public void setMaxScale(float x, float y) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float pxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
        float screenWidthMm = metrics.widthPixels / pxPerMm;
        float tofit = mDataSource.GetPapterWidth() * 1000 / screenWidthMm;

        float zoom;
        float imageWidth = mDataSource.GetWidth();
        float screenWidth = metrics.widthPixels ;
        zoom = screenWidth / imageWidth;
        float viewScale = tofit * zoom / 100;
        BaseApplication application = (BaseApplication) getContext().getApplicationContext();
        viewScale *= application.getMaxScaleInZoom();
        new ZoomThreadAroundXY(this, mScale, viewScale, false, x, y).start();
    }

    /**
     * Redraws only on a real change but notifies the pager every time, even when the state is
     * unchanged.
     */
    public void setState(PageState state) {
        boolean changed = false;
        if (!mState.equals(state)) {
            changed = true;
        }
        mState = state;
        if (changed) {
            invalidateUI();
        }
        if (pager != null) {
            pager.onTilingViewStateChanged(position, mState);
        }
    }

    public PageState getState() {
        return mState;
    }
    
    /**
     * Page width at scale 1, straight from the data source; it does not include mScale.
     */
    public float getScaledWidth() {
        return mDataSource.GetWidth();
    }
    
    public float getScaledHeight() {
        return mDataSource.GetHeight();
    }

    public GSTilingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GSTilingView(Context context) {
        super(context);
        init();
    }

    /**
     * Only the tile and debug paints are made here; the background paint is created on first draw.
     */
    private void init() {
        mPaint = new Paint();
        mDebugPaint = new Paint();
        mDebugPaint.setStyle(Paint.Style.STROKE);
        mDebugPaint.setColor(Color.argb(208, 200, 45, 45));
        mDebugPaint.setStrokeWidth(1.0f);
        mDebugPaint.setTextSize(30.0f);
        mDebugPaint2 = new Paint();
        mDebugPaint2.setStyle(Paint.Style.STROKE);
        mDebugPaint2.setColor(Color.argb(208, 45, 0, 180));
        mDebugPaint2.setStrokeWidth(1.0f);
        mDebugPaint2.setTextSize(30.0f);
    }

    /**
     * Creates four new recognizers, sets this view as listener of each and registers them with the
     * interceptor, which then feeds them touch events.
     */
    public void setTouchInterceptorView(TouchInterceptorView touchInterceptorView) {
        mTouchInterceptorView = touchInterceptorView;
        mPanGestureRecognizer = new PanGestureRecognizer();
        mPanGestureRecognizer.setListener(this);
        mPinchGestureRecognizer = new PinchGestureRecognizer();
        mPinchGestureRecognizer.setListener(this);
        mPan2GestureRecognizer = new Pan2GestureRecognizer();
        mPan2GestureRecognizer.setListener(this);
        mClickGestureRecognizer = new ClickGestureRecognizer();
        mClickGestureRecognizer.setListener(this);
        touchInterceptorView.addListener(mPanGestureRecognizer);
        touchInterceptorView.addListener(mPinchGestureRecognizer);
        touchInterceptorView.addListener(mPan2GestureRecognizer);
        touchInterceptorView.addListener(mClickGestureRecognizer);
    }

    private TouchInterceptorView mTouchInterceptorView;

    public TouchInterceptorView getTouchInterceptorView() {
        return mTouchInterceptorView;
    }

    public float[] getLastZoomRect() {
        return mLastZoomRect;
    }

    public float getDataSourceFullWidth() {
        return mDataSource.GetFullWidth();
    }
    
    public float getDataSourceFullHeight() {
        return mDataSource.GetFullHeight();
    }

    /**
     * Replaces all tile state. Resolution i gets (columns * 2^i) x (rows * 2^i) tiles, each
     * tileWidth / 2^i page units wide, so finer resolutions cut the same page into smaller page
     * areas. multiplier has nine entries, so at most nine resolutions are supported. The four
     * overlays must already be set.
     */
    public void setDataSource(GSTilingViewDatasource tilingViewDataSource) {
        mLastRenderedList = new ArrayList<BitmapEntry>();
        mDataSource = tilingViewDataSource;

        mTileWidthPx = mDataSource.GetTileWidth();
        mTileHeightPx = mDataSource.GetTileHeight();
        mQueue = new TileQueue(mDataSource, this);
        mCurrentLevelIndex = mDataSource.GetNumberOfResolutions() - 1;

        if (mLevels == null) {
            mLevels = new ArrayList<ArrayList<BitmapEntry>>();
        } else {
            mLevels.clear();
        }

        GSBitmap thumbnailBitmap = mDataSource.GetThumbnail();
        mPreviewBitmap = new BitmapEntry();
        mPreviewBitmap.bitmap = thumbnailBitmap;
        mPreviewBitmap.x = 0;
        mPreviewBitmap.y = 0;
        mPreviewBitmap.render = true;
        // Scale that takes the thumbnail's pixels to page width; for example, a 4000-unit page
        // with a 500-pixel thumbnail gives 8.
        mPreviewBitmap.scale = mDataSource.GetWidth() / thumbnailBitmap.getWidth();
        mPreviewBitmap.width = mDataSource.GetWidth();
        mPreviewBitmap.height = mDataSource.GetHeight();
        mPreviewBitmap.rowIndex = 0;
        mPreviewBitmap.colIndex = 0;
        mPreviewBitmap.level = -1;

        int[] multiplier = new int[] {1, 2, 4, 8, 16, 32, 64, 128, 256};

        // every resolution has an "extra" list and a normal list; each extra tile is the parent
        // of the normal tile at the same position and the child of a normal tile one level up
        for (int i = 0; i < mDataSource.GetNumberOfResolutions(); i++) {

            ArrayList<BitmapEntry> levelList1 = new ArrayList<GSTilingView.BitmapEntry>();
            ArrayList<BitmapEntry> levelList2 = new ArrayList<GSTilingView.BitmapEntry>();

            // Columns form the outer loop and rows the inner one, so a tile at (x, y) sits at
            // index x * rowsAtLevel + y; the parent lookup below depends on this order.
            for (int x = 0; x < mDataSource.GetNumberOfColumns() * multiplier[i]; x++) {
                for (int y = 0; y < mDataSource.GetNumberOfRows() * multiplier[i]; y++) {

                    BitmapEntry br2 = new BitmapEntry();
                    br2.x = (float) x * mDataSource.GetTileWidth() / multiplier[i];
                    br2.y = (float) y * mDataSource.GetTileHeight() / multiplier[i];
                    br2.scale = 1.0f / multiplier[mDataSource.GetNumberOfResolutions() - i - 1];
                    br2.extra = true;
                    br2.width = (float) mTileWidthPx / multiplier[i];
                    br2.height = (float) mTileWidthPx / multiplier[i];
                    br2.rowIndex = y;
                    br2.level = i;
                    br2.colIndex = x;
                    levelList1.add(br2);

                    BitmapEntry br = new BitmapEntry();
                    br.x = (float) x * mDataSource.GetTileWidth() / multiplier[i];
                    br.y = (float) y * mDataSource.GetTileHeight() / multiplier[i];
                    br.scale = 1.0f / multiplier[mDataSource.GetNumberOfResolutions() - i - 1];
                    br.width = (float) mTileWidthPx / multiplier[i];
                    br.height = (float) mTileWidthPx / multiplier[i];
                    br.rowIndex = y;
                    br.level = i;
                    br.colIndex = x;
                    levelList2.add(br);

                    br2.addChildTile(br);
                    br.mParentTile = br2;
                    if (i > 0) {
                        int fromXIndex = x / 2;
                        int fromYIndex = y / 2;
                        // At this point the last list in mLevels is the normal list of resolution
                        // i-1, and it has rows * 2^(i-1) entries per column. For example, with 3
                        // rows, tile (3, 4) at resolution 1 maps to parent (1, 2) at index 1*3+2 =
                        // 5.
                        int fromIndex = fromXIndex * mDataSource.GetNumberOfRows() * multiplier[i - 1] + fromYIndex;

                        br2.mParentTile = (mLevels.get(mLevels.size() - 1).get(fromIndex));
                        br2.mParentTile.addChildTile(br2);

                    }
                }
            }
            mLevels.add(levelList1);
            mLevels.add(levelList2);
        }
        if (mMiniMapView != null) {
            mMiniMapView.setPreview(mPreviewBitmap.bitmap);
            mMiniMapView.setTilingView(this);
            setMiniMapEnable(mMiniMapEnable);
        }
        mMarkerOverlay.setDatasourceSize(mDataSource.GetWidth(), mDataSource.GetHeight());
        mMarkerOverlay.setDatasourceResolutions(mDataSource.GetNumberOfResolutions());
        mMarkerOverlay.setTilingView(this);
        boolean markersEnabled = ((ViewerActivity) getContext()).isMarkersEnabled();
        setMarkersEnabled(markersEnabled);

        mZoneOverlay.setDatasourceSize(mDataSource.GetWidth(), mDataSource.GetHeight());
        mZoneOverlay.setDatasourceResolutions(mDataSource.GetNumberOfResolutions());
        mZoneOverlay.setTilingView(this);
        boolean zonesEnabled = SettingsHelper.isZoneEnabled(getContext());
        setZonesEnabled(zonesEnabled);

        mTextLinkOverlay.setDatasourceSize(mDataSource.GetWidth(), mDataSource.GetHeight());
        mTextLinkOverlay.setDatasourceResolutions(mDataSource.GetNumberOfResolutions());
        mTextLinkOverlay.setTilingView(this);
        setTextLinksEnabled(markersEnabled);

        mMeasureOverlay.setDatasourceSize(mDataSource.GetWidth(), mDataSource.GetHeight());
        mMeasureOverlay.setDatasourceResolutions(mDataSource.GetNumberOfResolutions());
        mMeasureOverlay.setTilingView(this);
    }

    /**
     * Order matters. Border snapping and first-time camera setup run before the level is chosen.
     * The background is filled before the DESTROYED return. The render list is built before the
     * zoom rect refresh, which updates mVisibleRect. The overlays read the scale and rect last.
     */
    private void _onDraw(Canvas canvas) {

        if ( ViewerActivity.mForceShutdownStarted) {
            return;
        }

        if (DEBUG_DRAW) {
            canvas.drawText(String.valueOf(mState), 30, 100, mDebugPaint);
        }

        boolean doCheckTranslate = true;

        // re-check borders after a touch animation and snap the offset directly
        if (mCheckBorders) {
            mCheckBorders = false;
            checkLeft();
            checkTop();
            checkRight();
            checkBottom();
            mGlobalOffsetX = mPanAnimatemGlobalOffsetXTo;
            mGlobalOffsetY = mPanAnimatemGlobalOffsetYTo;
            doCheckTranslate = false;
        }

        if (mFirstTimeDraw) {
            firstTimeRender(doCheckTranslate);
        }

        if (mCheckPositionAfterRender) {
            mCheckPositionAfterRender = false;
            if (doCheckTranslate) {
                checkTranslate(false);
            }
        }

        // Chosen from the scale before drawing, so a change of level clears the queue before tiles
        // of the new level are requested.
        int currentLevel = calculateLevelByScale();

        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mBackgroundPaint);

        if (PageState.DESTROYED.equals(mState)) {
            return;
        }

        int previousLevelIndex = mCurrentLevelIndex;
        if (currentLevel != mCurrentLevelIndex) {
            mQueue.clearAllLevels();
            mCurrentLevelIndex = currentLevel;
        }

        // Rebuilt every frame as the union of the screen rects of drawn tiles; getCaptureScreen
        // crops to it.
        mActualVisibleBitmapRect = new RectF();
        ArrayList<BitmapEntry> currentLevelList = null;

        currentLevelList = prepareRenderList(previousLevelIndex, mCurrentLevelIndex);

        if (mMiniMapView != null) {
            updateMiniMap();
        } else {
            getZoomRect();
        }

        if (currentLevelList != null) {
            for (int i = 0; i < currentLevelList.size(); i++) {

                BitmapEntry entry = currentLevelList.get(i);
                if (entry.render) {

                    float zoomWidth;

                    matrix.reset();

                    float widthScaleValue;
                    // The preview scales by its own bitmap width. Tiles scale by 1 / 2^level of
                    // tile pixels, doubled for extra tiles.
                    if (entry.level == -1) {
                        if (entry.bitmap == null) {
                            continue;
                        }
                        widthScaleValue = entry.width / entry.bitmap.getWidth();
                    } else {
                        widthScaleValue = entry.width / mTileWidthPx;
                        if (entry.extra) {
                            widthScaleValue *= 2;
                        }

                    }

                    if (entry.bitmap != null) {

                        zoomWidth = widthScaleValue * mScale;

                        matrix.setScale(zoomWidth, zoomWidth);

                        // Bitmap filtering is used only when idle, so frames during gestures and
                        // animations draw unfiltered.
                        if (PageState.ACTIVE_IDLE.equals(mState)) {
                            mPaint.setFilterBitmap(true);
                        } else {
                            mPaint.setFilterBitmap(false);
                        }

                        // Moves the tile's page origin to its screen position after the bitmap has
                        // been scaled.
                        matrix.postTranslate(mGlobalOffsetX + (entry.x * mScale), mGlobalOffsetY + (entry.y * mScale));

                        canvas.drawBitmap(entry.bitmap.getBitmap(), matrix, mPaint);

                        RectF boundingRect = entry.getBoundingRect(matrix);
                        mActualVisibleBitmapRect.union(boundingRect);
                    }
                }
            }
        }

        mMarkerOverlay.setCurrentScale(mScale);
        if (mMode != Mode.MEASURE_GLASS) {
            mMarkerOverlay.renderMarkers(mVisibleRect);
        }

        mZoneOverlay.setCurrentScale(mScale);
        if (mMode != Mode.MEASURE_GLASS) {
            mZoneOverlay.renderZones(mVisibleRect);
        }

        mTextLinkOverlay.setCurrentScale(mScale);
        if (mMode != Mode.MEASURE_GLASS) {
            mTextLinkOverlay.renderTextAndElemLinks(mVisibleRect);
        }

        mMeasureOverlay.setCurrentScale(mScale);
        // A glass view passes a copy of the NORMAL view's unclamped rect, or its own rect when
        // that is null, so the overlay can relate the two views.
        if (mMode == Mode.MEASURE_GLASS) {
            GSTilingView normalTilingView = ((ViewerActivity) getContext()).getViewer2D().getPager().findTilingView(position);
            if (normalTilingView != null) {
                float[] normalTilingViewRect = null;
                if (normalTilingView.mVisibleRect != null) {
                    normalTilingViewRect = normalTilingView.mVisibleRect.clone();
                } else {
                    normalTilingViewRect = mVisibleRect;
                }
                mMeasureOverlay.render(mVisibleRect, normalTilingViewRect);
            }
        } else {
            mMeasureOverlay.render(mVisibleRect);
        }
    }

    private RectF mActualVisibleBitmapRect;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _onDraw(canvas);
    }

    /**
     * Runs the full draw into an offscreen bitmap, which also advances state such as tile
     * requests. The result is then cropped to the part of the view covered by tiles. For example,
     * tiles spanning x 100..900 in a 1000-pixel view give an 800-pixel-wide image. If there is no
     * overlap, RectF.intersect leaves the full view rect.
     */
    public Bitmap getCaptureScreen() {
        Bitmap fullPage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fullPage);
        _onDraw(canvas);

        RectF visibleRect = new RectF(0, 0, fullPage.getWidth(), fullPage.getHeight());
        visibleRect.intersect(mActualVisibleBitmapRect);

        int left = (int) visibleRect.left;
        int top = (int) visibleRect.top;
        int width = (int) (visibleRect.right - left);
        int height = (int) (visibleRect.bottom - top);

        Bitmap pageBitmap = Bitmap.createBitmap(fullPage, left, top, width, height);

        return pageBitmap;
    }

    public float[] getZoomRectForPaperSize() {
        getZoomRect();
        // Since width times this ratio equals the full width, each result below is simply the
        // fraction times the full width or height.
        float paperSizeToThumbnailSizeRatio = mDataSource.GetFullWidth() / mDataSource.GetWidth();
        if (mZoomRect[0] <= 0 && mZoomRect[1] <= 0 && mZoomRect[2] >= mDataSource.GetFullWidth() && mZoomRect[3] >= mDataSource.GetFullHeight()) {
            return new float[] {0, 0, mDataSource.GetFullWidth(), mDataSource.GetFullHeight()};
        } else {
            return new float[] {mZoomRect[0] * mDataSource.GetWidth() * paperSizeToThumbnailSizeRatio, mZoomRect[1] * mDataSource.GetHeight() * paperSizeToThumbnailSizeRatio, mZoomRect[2] * mDataSource.GetWidth() * paperSizeToThumbnailSizeRatio, mZoomRect[3] * mDataSource.GetHeight() * paperSizeToThumbnailSizeRatio};
        }
    }

    /**
     * Refreshes the zoom state but always returns the whole page in full units, whatever is
     * visible.
     */
    public float[] getModelSpaceRect() {
        getZoomRect();
        return new float[] {0, 0, mDataSource.GetFullWidth(), mDataSource.GetFullHeight()};
    }
    
    public float[] calculateVisibleRectInModelCoordinates() {
        float[] visibleRect = new float[4];
        
        // Refreshes mZoomRect, then scales its clamped fractions to full units.
        getZoomRect();
        float widthRatio = mDataSource.GetFullWidth();
        float heightRatio = mDataSource.GetFullHeight();
        visibleRect[0] = mZoomRect[0] * widthRatio;
        visibleRect[1] = mZoomRect[1] * heightRatio;
        visibleRect[2] = mZoomRect[2] * widthRatio;
        visibleRect[3] = mZoomRect[3] * heightRatio;
        
        return visibleRect;
    }

    /**
     * Fractions come from the offset and the scaled page size. For example, offset -500, a page
     * 1000 wide at scale 2 (2000 pixels) and an 800-pixel view give left 0.25 and right 0.65. The
     * call also updates the mini map and mVisibleRect and returns the shared mZoomRect array,
     * which the next call overwrites.
     */
    public float[] getZoomRect() {

        float imageWidth = mDataSource.GetWidth() * mScale;
        float imageHeight = mDataSource.GetHeight() * mScale;
        if (!itemHeightGreaterThanViewHeight()) {
            verticalEmptySpace();
        }

        float left = (mGlobalOffsetX * -1f) / imageWidth;
        float top = (mGlobalOffsetY * -1f) / imageHeight;
        float right = left + getMeasuredWidth() / imageWidth;
        float bottom = top + getMeasuredHeight() / imageHeight;

        if (mMiniMapView != null) {
            mMiniMapView.updateSelection(left, top, right, bottom);
            setMiniMapEnable(mMiniMapEnable);
        }
        mVisibleRect[0] = left;
        mVisibleRect[1] = top;
        mVisibleRect[2] = right;
        mVisibleRect[3] = bottom;
        // Clamping happens only after mVisibleRect has been stored, so overlays keep the unclamped
        // rect while mZoomRect stays within 0..1.
        if (left < 0) {
            left = 0;
        }
        if (right > 1) {
            right = 1;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > 1) {
            bottom = 1;
        }
        mZoomRect[0] = left;
        mZoomRect[1] = top;
        mZoomRect[2] = right;
        mZoomRect[3] = bottom;

        return mZoomRect;
    }

    private void updateMiniMap() {

        if (mMiniMapView == null) {
            return;
        }
        getZoomRect();
        // A 0.01 tolerance counts the page as fully visible, which hides the mini map container.
        if (mZoomRect[0] <= 0.01 && mZoomRect[1] <= 0.01 && mZoomRect[2] >= 0.99 && mZoomRect[3] >= 0.99) {
            ((View) mMiniMapView.getParent()).setVisibility(View.GONE);
        } else {
            if (mMiniMapEnable) {
                ((View) mMiniMapView.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Overlap test in screen pixels. A tile whose edge exactly touches a view edge still counts as
     * visible. For example, at offset -300 and scale 1, a 256-wide tile at x 0 spans -300..-44 and
     * is rejected.
     */
    private boolean isTileVisible(BitmapEntry tile) {
        float left = mGlobalOffsetX + tile.x * mScale;
        float top = mGlobalOffsetY + tile.y * mScale;
        float right = left + tile.width * mScale;
        float bottom = top + tile.height * mScale;

        if (left > getMeasuredWidth() - DEBUG_PADDING) {
            return false;
        }

        if (top > getMeasuredHeight() - DEBUG_PADDING) {
            return false;
        }

        if (right < 0) {
            return false;
        }

        if (bottom < 0) {
            return false;
        }

        return true;
    }

    /**
     * In ACTIVE_IDLE all render flags are cleared first. Visible tiles of the current level that
     * have bitmaps are drawn, and missing ones are queued and covered by loaded relatives. In
     * other states the last idle list is redrawn. Every tile left unflagged then loses its bitmap,
     * so tiles off-screen or of other levels are freed once a frame has been built without them.
     */
    private ArrayList<BitmapEntry> prepareRenderList(int clearLevelIndex, int fetchLevelIndex) {
        int previousLevelForCheck = mCurrentLevelIndex;
        boolean scaleDown = mOldScale > mScale;

        boolean currentTilingViewIsActive = false;

        // Only the pager's current page requests tiles; neighbouring pages draw just the preview.
        if (pager.getCurrentItem() == position) {
            currentTilingViewIsActive = true;
        }

        ArrayList<BitmapEntry> arrayList = new ArrayList<GSTilingView.BitmapEntry>();

        if (PageState.ACTIVE_IDLE.equals(mState)) {

            // Holds the lock object exposed by TileQueue while reading and flagging tile bitmaps.
            synchronized (TileQueue.LOCK) {

                boolean hasMissingTiles = false;

                for (int i = 0; i < mLevels.size(); i++) {
                    ArrayList<GSTilingView.BitmapEntry> currentLevel = mLevels.get(i);
                    for (BitmapEntry tile : currentLevel) {
                        tile.render = false;
                    }
                }
                ArrayList<BitmapEntry> lastLevelList = new ArrayList<GSTilingView.BitmapEntry>();

                ArrayList<BitmapEntry> higherResLevelList = new ArrayList<GSTilingView.BitmapEntry>();

                ArrayList<BitmapEntry> lowerResLevelList = new ArrayList<GSTilingView.BitmapEntry>();

                // check visibility for the tiles
                if (currentTilingViewIsActive) {
                    ArrayList<BitmapEntry> currentVisibleLevel = mLevels.get(fetchLevelIndex);
                    for (BitmapEntry bitmapEntry : currentVisibleLevel) {

                        if (isTileVisible(bitmapEntry)) {
                            if (bitmapEntry.bitmap != null) {
                                bitmapEntry.render = true;
                                lastLevelList.add(bitmapEntry);
                            } else {
                                if (!bitmapEntry.waitingForLoad && PageState.ACTIVE_IDLE.equals(mState)) {
                                    mQueue.addRequest(bitmapEntry);
                                }
                                // When zooming out, loaded finer children cover the gap; otherwise
                                // coarser loaded ancestors do. If neither covers it, the preview
                                // is drawn underneath.
                                if (scaleDown) {
                                    if (!renderHigherLevelTilesForParent(bitmapEntry, higherResLevelList)) {
                                        hasMissingTiles = true;
                                    }
                                } else {
                                    if (!renderLowerLevelTilesForChild(bitmapEntry, lowerResLevelList)) {
                                        hasMissingTiles = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // List order is the draw order: preview first, then coarser fallbacks, then
                // current-level tiles, then finer fallbacks, each drawn over the ones before.
                if (PageState.PRELOADED.equals(mState) || hasMissingTiles || !currentTilingViewIsActive) {
                    arrayList.add(mPreviewBitmap);

                    if (mPreviewBitmap.bitmap == null) {
                        loadPreview();
                    }
                }
                if (PageState.ACTIVE_IDLE.equals(mState)) {
                    arrayList.addAll(lowerResLevelList);
                    arrayList.addAll(lastLevelList);
                    arrayList.addAll(higherResLevelList);
                }

                mLastRenderedList.clear();
                mLastRenderedList.addAll(arrayList);
            }

        } else {
            // The list is new and empty here, so only the preview ends up first, followed by the
            // last idle list.
            arrayList.remove(mPreviewBitmap);
            arrayList.add(0, mPreviewBitmap);

            arrayList.addAll(mLastRenderedList);
        }

        // Render flags are not reset outside ACTIVE_IDLE, so during gestures the tiles flagged in
        // the last idle frame keep their bitmaps. Any tile that received a bitmap without being
        // flagged is released.
        for (int i = 0; i < mLevels.size(); i++) {
            ArrayList<GSTilingView.BitmapEntry> currentLevel = mLevels.get(i);
            for (BitmapEntry tile : currentLevel) {
                // release bitmaps of tiles not rendered in this frame
                if (!tile.render && tile.bitmap != null) {

                    tile.waitingForLoad = false;

                    GSBitmap bitmap = tile.bitmap;
                    tile.bitmap = null;
                    mQueue.recycle(bitmap);
                }
            }
        }

        return arrayList;
    }

    /**
     * Walks up the parent chain (normal to extra to coarser normal) until a loaded ancestor is
     * found and flagged. It returns false once the root is passed without one.
     */
    private boolean renderLowerLevelTilesForChild(BitmapEntry child, ArrayList<BitmapEntry> relatedTiles) {
        if (child.mParentTile != null) {
            if (child.mParentTile.bitmap != null) {
                child.mParentTile.render = true;
                relatedTiles.add(child.mParentTile);
                return true;
            } else {
                return renderLowerLevelTilesForChild(child.mParentTile, relatedTiles);
            }
        }
        return false;
    }

    /**
     * Recurses down into children, flagging every loaded descendant. It returns true only if every
     * branch ends in a loaded tile; a tile without children returns false.
     */
    private boolean renderHigherLevelTilesForParent(BitmapEntry parent, ArrayList<BitmapEntry> relatedTiles) {
        if (parent.mChildrenTiles != null) {
            boolean allChildLoaded = true;
            for (BitmapEntry childTile : parent.mChildrenTiles) {
                if (childTile.bitmap == null) {
                    if (!renderHigherLevelTilesForParent(childTile, relatedTiles)) {
                        allChildLoaded = false;
                    }
                } else {
                    childTile.render = true;
                    relatedTiles.add(childTile);
                }
            }
            return allChildLoaded;
        }
        return false;
    }

    /**
     * Before the first draw the address is stored for firstTimeRender; afterwards it is applied.
     */
    public void zoomTo(Address2D address2D, boolean fromRelatedContent) {
        if (mFirstTimeDraw) {
            mInitialAddress2D = address2D;
        } else {
            setZoomFromAddress(address2D, fromRelatedContent);
        }
    }

    /**
     * From related content, the state is forced to INITIAL so that startTileLoading's active-state
     * guard passes and a fresh queue starts after the camera moves.
     */
    private void setZoomFromAddress(Address2D address2D, boolean fromRelatedContent) {
        ZoomRectScaleInfo info = calculateZoomRectScaleForAddress(address2D);
        if (fromRelatedContent) {
            setState(PageState.INITIAL);
        }
        setZoomRect(info.getZoomRect(), info.getScale());
        if (fromRelatedContent) {
            startTileLoading();
        }
    }

    /**
     * The address rect comes in full units with Y swapped. Without a zoom, right and bottom become
     * the full size. Dividing by full width / page width gives page units. For example, a full
     * width of 4000 over a page width of 1000 maps 0..2000 to 0..500, so wFitZoomScale is 0.5, and
     * an 800-pixel view gets scale 800 / 1000 / 0.5 = 1.6.
     */
    public ZoomRectScaleInfo calculateZoomRectScaleForAddress(Address2D address2D) {
        float height = getMeasuredHeight();
        float width = getMeasuredWidth();
        float viewRatio = width / height;
        float imageRatio = mDataSource.GetWidth() / mDataSource.GetHeight();
        float[] zoomRect = Address.swapY(address2D.GetZoomRect(0));
        if (!Address.hasZoom(zoomRect)) {
            zoomRect[2] = mDataSource.GetFullWidth();
            zoomRect[3] = mDataSource.GetFullHeight();
        }

        float thumbnailSizeToPaperSizeRatio = mDataSource.GetFullWidth() / mDataSource.GetWidth();
        zoomRect[0] = zoomRect[0] / thumbnailSizeToPaperSizeRatio;
        zoomRect[1] = zoomRect[1] / thumbnailSizeToPaperSizeRatio;

        zoomRect[2] = zoomRect[2] / thumbnailSizeToPaperSizeRatio;
        zoomRect[3] = zoomRect[3] / thumbnailSizeToPaperSizeRatio;

        float zoomRectWidth = zoomRect[2] - zoomRect[0];
        float zoomRectHeight = zoomRect[3] - zoomRect[1];

        float wFitZoomScale = zoomRectWidth / mDataSource.GetWidth();
        float hFitZoomScale = zoomRectHeight / mDataSource.GetHeight();
        float scale;
        if (imageRatio > viewRatio) {
            scale = width / mDataSource.GetWidth() / wFitZoomScale;
        } else {
            scale = height / mDataSource.GetHeight() / hFitZoomScale;
        }

        return new ZoomRectScaleInfo(zoomRect, scale);
    }

    /**
     * Clears mFirstTimeDraw and picks the camera: a stored address first, then a stored zoom rect
     * that is not all zero, else the page fitted and centred. For example, a 1000x2000 page in a
     * 1080x1920 view fits its height at scale 0.96 with x offset (1080 - 960) / 2 = 60. With
     * doCheckTranslate false, the camera is left as is.
     */
    private void firstTimeRender(boolean doCheckTranslate) {

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        mBackgroundPaint.setColor(Color.argb(255, 127, 127, 127));

        mFirstTimeDraw = false;

        if (mDataSource != null) {
            mCurrentLevelIndex = mDataSource.GetNumberOfResolutions() - 1;
        }

        float height = getMeasuredHeight();
        float width = getMeasuredWidth();
        float viewRatio = width / height;
        float imageRatio = mDataSource.GetWidth() / mDataSource.GetHeight();

        
        if (doCheckTranslate) {
            if (mInitialAddress2D != null) {
                setZoomFromAddress(mInitialAddress2D, true);
                mInitialAddress2D = null;
            } else if (mInitialZoomRect != null && !isEmpty(mInitialZoomRect)) {
                setupCameraFromZoomRect(mInitialZoomRect, mInitialScale);
                mInitialZoomRect = null;
            } else {

                mInitialZoomRect = null;

                if (imageRatio > viewRatio) {
                    float zoomScale = width / mDataSource.GetWidth();
                    float yOffset = (height - mDataSource.GetHeight() * zoomScale) / 2;

                    mScale = zoomScale;
                    mGlobalOffsetX = 0;
                    mGlobalOffsetY = yOffset;
                } else {
                    float zoomScale = height / mDataSource.GetHeight();
                    float xOffset = (width - mDataSource.GetWidth() * zoomScale) / 2;
                    mScale = zoomScale;
                    mGlobalOffsetX = xOffset;
                    mGlobalOffsetY = 0;
                }

            }
        }

    }

    /**
     * True only when all four values are exactly zero.
     */
    private boolean isEmpty(float[] zoomRect) {
        if (zoomRect[0] == 0) {
            if (zoomRect[1] == 0) {
                if (zoomRect[2] == 0) {
                    if (zoomRect[3] == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans the LEVELS rows allowed by the resolution count and uses strict bounds. A scale
     * matching no row, such as 40, or one exactly on a bound such as 1.5, returns the last index,
     * the normal list of the finest resolution.
     */
    private int calculateLevelByScale() {
        int resolutions = mDataSource.GetNumberOfResolutions() * 2;

        for (int i = 0; i < resolutions; i = i + 2) {
            if (mScale > LEVELS[i / 2][0] && mScale < LEVELS[i / 2][2]) {
                if (mScale < LEVELS[i / 2][1]) {
                    return i;
                } else {
                    return i + 1;
                }
            }
        }
        return resolutions - 1;
    }

    /**
     * Ignored unless the activity reports the user intends to change the view. Entering
     * ACTIVE_MOVING makes draws reuse the last tile list without filtering.
     */
    @Override
    public void onPanBegin(float x, float y) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        mViewChangedDuringPanning = false;
        setState(PageState.ACTIVE_MOVING);
        panDown[0] = x;
        panDown[1] = y;
        ((ViewerActivity) getContext()).onTilingViewPanPinchStarted();
    }

    /**
     * A NORMAL view repeats the timestamp on its glass view; the glass view does not forward
     * further.
     */
    public void updateOverlayLastActionTimestamps(long ts) {
        mMarkerOverlay.setLastActionTS(ts);
        mZoneOverlay.setLastActionTS(ts);
        mTextLinkOverlay.setLastActionTS(ts);

        if (mMode == Mode.NORMAL) {
            GSTilingView measureGlassTilingView = ((ViewerActivity) getContext()).getViewer2D().getPager().findMeasureGlassTilingView(position);
            if (measureGlassTilingView != null) {
                measureGlassTilingView.updateOverlayLastActionTimestamps(ts);
            }
        }
    }

    /**
     * dx and dy are added to the offset for each event, with no clamping; borders are enforced in
     * onPanEnd. Overlay timestamps are updated only when the page can still move in the drag
     * direction.
     */
    @Override
    public void onPan(float downX, float downY, float dx, float dy, float velocityX, float velocityY) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        mViewChangedDuringPanning = true;

        if (dx < 0.2) {
            if (canMoveRight()) {
                updateOverlayLastActionTimestamps(System.currentTimeMillis());
            }
        }
        if (dx > 0.2) {
            if (canMoveLeft()) {
                updateOverlayLastActionTimestamps(System.currentTimeMillis());
            }
        }

        mGlobalOffsetX += dx;
        mGlobalOffsetY += dy;
        invalidateUI();
    }

    /**
     * checkTranslate animates the page back inside its borders and ends in ACTIVE_IDLE.
     */
    @Override
    public void onPanEnd(float downX, float downY, float dx, float dy, float velocityX, float velocityY) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        checkTranslate();

        notifyMeasureControllerViewInvalidated();

        ((ViewerActivity) getContext()).onTilingViewPanPinchFinished(mViewChangedDuringPanning);
    }

    private void checkTranslate() {
        checkTranslate(true);
    }

    /**
     * Targets start at the current offset. Left is checked before right and top before bottom, and
     * the first edge that is out of bounds on an axis sets its target. Offsets within 0.05 pixels
     * of the target count as in place. Without animation the offset jumps and the state becomes
     * idle at once; with animation, AnimateThread sets idle when it finishes.
     */
    public void checkTranslate(boolean animate) {
        mPanAnimatemGlobalOffsetXTo = mGlobalOffsetX;
        mPanAnimatemGlobalOffsetYTo = mGlobalOffsetY;
        mPanAnimateX = false;
        mPanAnimateY = false;

        checkLeft();
        checkTop();
        checkRight();
        checkBottom();

        if ((mPanAnimateX && Math.abs(mGlobalOffsetX - mPanAnimatemGlobalOffsetXTo) > 0.05) || (mPanAnimateY && Math.abs(mGlobalOffsetY - mPanAnimatemGlobalOffsetYTo) > 0.05)) {

            float toScale = mScale;

            // animate
            if (animate) {
                mAnimateThread = new AnimateThread(mPanAnimatemGlobalOffsetXTo, mPanAnimatemGlobalOffsetYTo, toScale);
                mAnimateThread.start();
            } else {
                mGlobalOffsetX = mPanAnimatemGlobalOffsetXTo;
                mGlobalOffsetY = mPanAnimatemGlobalOffsetYTo;
                setState(PageState.ACTIVE_IDLE);
            }
            mPanAnimateX = false;
            mPanAnimateY = false;
        } else {
            setState(PageState.ACTIVE_IDLE);
        }
    }

    private boolean canMoveLeft() {
        if (viewWider()) {
            itemWidthGreaterThanViewWidth();
        }

        // True when the page's left edge lies left of the view.
        if (mGlobalOffsetX < 0) {

            return true;
        }

        return false;
    }

    /**
     * True when the page's right edge (offset + scaled width) lies beyond the view's right edge.
     */
    private boolean canMoveRight() {
        float itemWidth;
        float scaledWidth = mDataSource.GetWidth();
        itemWidth = scaledWidth * mScale;

        float oldGlobalOffsetXTo;
        if (viewWider()) {
            if (!itemWidthGreaterThanViewWidth()) {
                oldGlobalOffsetXTo = getMeasuredWidth();
            } else {
                oldGlobalOffsetXTo = getMeasuredWidth();
            }
        } else {
            oldGlobalOffsetXTo = getMeasuredWidth();
        }

        oldGlobalOffsetXTo -= itemWidth;

        if (mGlobalOffsetX > oldGlobalOffsetXTo) {
            return true;
        }
        return false;

    }

    /**
     * The highest allowed offset is half the empty space when a view wider than the page shows the
     * page narrower than itself, which centres it; otherwise it is 0. For example, a 600-pixel
     * page in a 1000-pixel view gets target 200.
     */
    private boolean checkLeft() {
        float oldGlobalOffsetXTo;
        // too much on left side, translate rightwards

        if (viewWider()) {
            if (!itemWidthGreaterThanViewWidth()) {
                oldGlobalOffsetXTo = horizontalEmptySpace() / 2;
            } else {
                oldGlobalOffsetXTo = 0;
            }
        } else {
            oldGlobalOffsetXTo = 0;
        }

        if (!mPanAnimateX && mGlobalOffsetX > oldGlobalOffsetXTo) {
            mPanAnimateX = true;
            mPanAnimatemGlobalOffsetXTo = oldGlobalOffsetXTo;
        }
        return true;
    }

    /**
     * The lowest allowed offset is the view width minus the page width. For example, a 2000-pixel
     * page in a 1000-pixel view gets -1000. A 600-pixel page gets 1000 - 200 - 600 = 200, matching
     * checkLeft, so the page is centred.
     */
    private boolean checkRight() {
        float oldGlobalOffsetXTo;
        float itemWidth = 0;

        float scaledWidth = mDataSource.GetWidth();
        itemWidth = scaledWidth * mScale;
        if (viewWider()) {
            if (!itemWidthGreaterThanViewWidth()) {
                oldGlobalOffsetXTo = getMeasuredWidth() - horizontalEmptySpace() / 2;
            } else {
                oldGlobalOffsetXTo = getMeasuredWidth();
            }
        } else {
            oldGlobalOffsetXTo = getMeasuredWidth();
        }

        oldGlobalOffsetXTo -= itemWidth;

        if (!mPanAnimateX && mGlobalOffsetX < oldGlobalOffsetXTo) {
            mPanAnimateX = true;
            mPanAnimatemGlobalOffsetXTo = oldGlobalOffsetXTo;
        }
        return true;
    }

    /**
     * Vertical counterpart of checkLeft. Centring applies only when the view is narrower in ratio
     * than the page.
     */
    private boolean checkTop() {
        float oldGlobalOffsetYTo;
        // too much on top, translate down
        if (viewWider()) {
            oldGlobalOffsetYTo = 0;
        } else {
            if (!itemHeightGreaterThanViewHeight()) {
                oldGlobalOffsetYTo = verticalEmptySpace() / 2;
            } else {
                oldGlobalOffsetYTo = 0;
            }
        }

        if (!mPanAnimateY && mGlobalOffsetY > oldGlobalOffsetYTo) {
            mPanAnimateY = true;
            mPanAnimatemGlobalOffsetYTo = oldGlobalOffsetYTo;
        }

        return true;
    }

    /**
     * Vertical counterpart of checkRight, giving the view height minus the scaled page height,
     * less half the empty space when centring.
     */
    private boolean checkBottom() {
        float oldGlobalOffsetYTo;
        float itemHeight = 0;

        float scaledHeight = mDataSource.GetHeight();
        itemHeight = scaledHeight * mScale;

        if (viewWider()) {
            oldGlobalOffsetYTo = getMeasuredHeight();
        } else {
            if (!itemHeightGreaterThanViewHeight()) {
                oldGlobalOffsetYTo = getMeasuredHeight() - verticalEmptySpace() / 2;
            } else {
                oldGlobalOffsetYTo = getMeasuredHeight();
            }
        }

        oldGlobalOffsetYTo -= itemHeight;

        if (!mPanAnimateY && mGlobalOffsetY < oldGlobalOffsetYTo) {
            mPanAnimateY = true;
            mPanAnimatemGlobalOffsetYTo = oldGlobalOffsetYTo;
        }
        return true;
    }

    /**
     * Compares the width-to-height ratios of the view and of the page at scale 1.
     */
    public boolean viewWider() {
        float height = getMeasuredHeight();
        float width = getMeasuredWidth();
        float viewRatio = width / height;
        float imageHeight = mDataSource.GetHeight();
        float imageWidth = mDataSource.GetWidth();
        float imageRatio = imageWidth / imageHeight;
        return viewRatio > imageRatio;
    }

    /**
     * Converts the rect's left and top from full units to an offset at the given scale, then
     * clamps each axis to the same kind of bounds the border checks use. The first exceeded bound
     * wins. For example, left 0 with a full-to-page ratio of 4 gives offset 0 before clamping.
     */
    public PointF calculateGlobalOffsetForZoomRectAndScale(float[] zoomRect, float scale) {
        boolean clampX = false;
        boolean clampY = false;

        float paperSizeToZoomScaleRatio = mDataSource.GetFullWidth() / mDataSource.GetWidth();

        float globalOffsetX = -zoomRect[0] / paperSizeToZoomScaleRatio * scale;
        float globalOffsetY = -zoomRect[1] / paperSizeToZoomScaleRatio * scale;

        float oldGlobalOffsetXTo;
        float oldGlobalOffsetYTo;

        if (viewWider()) {
            oldGlobalOffsetYTo = 0;
        } else {
            if (!itemHeightGreaterThanViewHeightAtZoomScale(scale)) {
                oldGlobalOffsetYTo = verticalEmptySpaceForZoomScale(scale) / 2;
            } else {
                oldGlobalOffsetYTo = 0;
            }
        }

        if (globalOffsetY > oldGlobalOffsetYTo) {
            clampY = true;
        }
        if (!clampY) {

            if (viewWider()) {
                oldGlobalOffsetYTo = getMeasuredHeight();
                oldGlobalOffsetYTo -= getScaledHeight() * scale;
            } else {
                if (!itemHeightGreaterThanViewHeightAtZoomScale(scale)) {
                    oldGlobalOffsetYTo = getMeasuredHeight() - verticalEmptySpaceForZoomScale(scale) / 2;
                    oldGlobalOffsetYTo -= getScaledHeight() * scale;
                } else {
                    oldGlobalOffsetYTo = getMeasuredHeight();
                    oldGlobalOffsetYTo -= getScaledHeight() * scale;
                }
            }

            if (globalOffsetY < oldGlobalOffsetYTo) {
                clampY = true;
            }

        }
        if (viewWider()) {
            oldGlobalOffsetXTo = 0;
        } else {
            if (!itemHeightGreaterThanViewHeightAtZoomScale(scale)) {
                oldGlobalOffsetXTo = horizontalEmptySpaceForZoomScale(scale) / 2;
            } else {
                oldGlobalOffsetXTo = 0;
            }
        }

        if (globalOffsetX > oldGlobalOffsetXTo) {
            clampX = true;
        }

        if (!clampX) {

            if (viewWider()) {
                oldGlobalOffsetXTo = getMeasuredWidth();
                oldGlobalOffsetXTo -= getScaledWidth() * scale;
            } else {
                if (!itemHeightGreaterThanViewHeightAtZoomScale(scale)) {
                    oldGlobalOffsetXTo = getMeasuredWidth() - horizontalEmptySpaceForZoomScale(scale) / 2;
                    oldGlobalOffsetXTo -= getScaledWidth() * scale;
                } else {
                    oldGlobalOffsetXTo = getMeasuredWidth();
                    oldGlobalOffsetXTo -= getScaledWidth() * scale;
                }
            }

            if (globalOffsetX < oldGlobalOffsetXTo) {
                clampX = true;
            }
        }

        if (clampX) {
            globalOffsetX = oldGlobalOffsetXTo;
        }
        if (clampY) {
            globalOffsetY = oldGlobalOffsetYTo;
        }

        return new PointF(globalOffsetX, globalOffsetY);
    }

    /**
     * Compares the page width scaled by mScale with the measured view width.
     */
    public boolean itemWidthGreaterThanViewWidth() {
        return itemWidthGreaterThanViewWidthAtZoomScale(mScale);
    }

    public boolean itemWidthGreaterThanViewWidthAtZoomScale(float zoomScale) {
        float width = getMeasuredWidth();
        float imageWidth = mDataSource.GetWidth() * zoomScale;
        return imageWidth > width;
    }

    public boolean itemHeightGreaterThanViewHeight() {
        return itemHeightGreaterThanViewHeightAtZoomScale(mScale);
    }

    public boolean itemHeightGreaterThanViewHeightAtZoomScale(float zoomScale) {
        float height = getMeasuredHeight();
        float imageHeight = mDataSource.GetHeight() * zoomScale;
        return imageHeight > height;
    }

    public float horizontalEmptySpace() {
        return horizontalEmptySpaceForZoomScale(mScale);
    }

    /**
     * Negative when the scaled page is wider than the view.
     */
    public float horizontalEmptySpaceForZoomScale(float zoomScale) {
        float width = getMeasuredWidth();
        float imageWidth = mDataSource.GetWidth() * zoomScale;
        float horizontalEmptySpace = width - imageWidth;
        return horizontalEmptySpace;
    }

    public float verticalEmptySpace() {
        return verticalEmptySpaceForZoomScale(mScale);
    }

    /**
     * Negative when the scaled page is taller than the view.
     */
    public float verticalEmptySpaceForZoomScale(float zoomScale) {
        float height = getMeasuredHeight();
        float imageHeight = mDataSource.GetHeight() * zoomScale;
        float verticalEmptySpace = height - imageHeight;
        return verticalEmptySpace;
    }

    // -------------------------
    // ANIMATE
    // -------------------------
    private class AnimateThread extends Thread {

        /**
         * 200 ms total over 20 steps, so each step sleeps 10 ms.
         */
        private int INTERVAL = 200;

        private int STEPS = 20;

        private final float mToOffsetX;
        private final float mToOffsetY;
        private final float mToScale;
        private boolean mCancelled = false;

        public AnimateThread(float toOffsetX, float toOffsetY, float toScale) {
            mToOffsetX = toOffsetX;
            mToOffsetY = toOffsetY;
            mToScale = toScale;
        }

        /**
         * Step sizes are fixed from the values at start, then the camera fields are advanced
         * linearly from this background thread, with a redraw posted to the UI thread after each
         * step. The final post restores ACTIVE_IDLE and notifies the measure controller.
         */
        @Override
        public void run() {
            super.run();

            float interval = INTERVAL;
            float steps = STEPS;

            float step = interval / steps;
            float stepX = (mToOffsetX - mGlobalOffsetX) / steps;
            float stepScale = (mToScale - mScale) / steps;
            float stepY = (mToOffsetY - mGlobalOffsetY) / steps;

            for (int i = 0; i < steps; i++) {
                mScale = mScale + stepScale;
                mGlobalOffsetX = mGlobalOffsetX + stepX;
                mGlobalOffsetY = mGlobalOffsetY + stepY;
                post(mInvalidateRunnable);
                try {
                    Thread.sleep((long) step);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            post(new Runnable() {

                @Override
                public void run() {
                    setState(PageState.ACTIVE_IDLE);
                    notifyMeasureControllerViewInvalidated();
                }
            });

        }
    }

    /**
     * One shared runnable, so posting it repeatedly creates no new objects.
     */
    private Runnable mInvalidateRunnable = new Runnable() {

        @Override
        public void run() {
            invalidateUI();
        }
    };

    /**
     * Stores the pinch centre relative to the current offset, and the scale, so each onPinch can
     * rebuild the camera from these fixed values. With cancelZoom set, a running ZoomThread is
     * flagged to stop at its next step.
     */
    @Override
    public void onPinchBegin(float centerX, float centerY, boolean cancelZoom) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        mViewChangedDuringPinch = false;
        if (!mZoomInProgress) {
            mZoomInProgress = true;
        }
        setState(PageState.ACTIVE_MOVING);
        updateOverlayLastActionTimestamps(System.currentTimeMillis());

        mPinchCenterX = centerX;
        mPinchCenterY = centerY;
        mPinchGlobalOffsetX = mGlobalOffsetX;
        mPinchGlobalOffsetY = mGlobalOffsetY;
        mPinchCenterX -= mPinchGlobalOffsetX;
        mPinchCenterY -= mPinchGlobalOffsetY;

        mLastScale = mScale;

        if (cancelZoom) {
            if (mZoomThread != null) {
                mZoomThread.mCanCancel = true;
            }
        }
        ((ViewerActivity) getContext()).onTilingViewPanPinchStarted();
    }

    /**
     * scaleFactor is cumulative from pinch begin. The centre distance is scaled by the same factor
     * and the offset moved by the difference, so the page point under the centre stays put. For
     * example, a centre 400 pixels from the offset with factor 2 gives an offset 400 pixels lower,
     * and that point stays where it was.
     */
    @Override
    public void onPinch(float centerX, float centerY, float scaleFactor) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        mViewChangedDuringPinch = true;
        updateOverlayLastActionTimestamps(System.currentTimeMillis());
        mOldScale = mLastScale;
        float x = mPinchCenterX;
        float y = mPinchCenterY;

        float widthScale = getMeasuredWidth() / (mDataSource.GetWidth() * (mLastScale * scaleFactor));
        Viewer2D viewer2D = ((ViewerActivity) getContext()).getViewer2D();
        float realScale = viewer2D.getRealScale(widthScale);

        // Both values are truncated to int before comparing. The branch is skipped while
        // mOverMaxScaleBack is set.
        if (!mOverMaxScaleBack && (int) ((BaseApplication) getContext().getApplicationContext()).getMaxScaleInZoom() < (int) (realScale)) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float pxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
            float screenWidthMm = metrics.widthPixels / pxPerMm;

            float tofit = mDataSource.GetPapterWidth() * 1000 / screenWidthMm;

            float zoom;
            float imageWidth = mDataSource.GetWidth();
            float screenWidth = metrics.widthPixels;
            zoom = screenWidth / imageWidth;

            float viewScale = tofit * zoom / 100;
            BaseApplication application = (BaseApplication) getContext().getApplicationContext();
            viewScale *= application.getMaxScaleInZoom();

            // beyond the maximum scale only a quarter of the pinch is applied
            float scaleDelta = mLastScale * scaleFactor - viewScale;
            float scaleNormalizationRatio = 4;
            scaleDelta = scaleDelta / scaleNormalizationRatio * (scaleNormalizationRatio - 1);
            mScale = mLastScale * scaleFactor - scaleDelta;
            float scaleCompensation = mScale / mLastScale;
            float pinchCenterXUsedForGlobalOffsetX = x * scaleCompensation;
            float pinchCenterYUsedForGlobalOffsetY = y * scaleCompensation;
            x = pinchCenterXUsedForGlobalOffsetX;
            y = pinchCenterYUsedForGlobalOffsetY;
        } else {
            mScale = mLastScale * scaleFactor;
            x *= scaleFactor;
            y *= scaleFactor;
        }
        float dx = mPinchCenterX - x;
        float dy = mPinchCenterY - y;


        mGlobalOffsetX = mPinchGlobalOffsetX + dx;
        mGlobalOffsetY = mPinchGlobalOffsetY + dy;

        // Ratio of view width to scaled page width, reported to the activity while the pinch is in
        // progress.
        float imageWidth = mDataSource.GetWidth() * mScale;
        float viewWidth = getMeasuredWidth();
        float scalePrecentage = viewWidth / imageWidth;

        ((ViewerActivity) getContext()).setScalePrecentage(true, scalePrecentage);

        invalidateUI();
    }

    /**
     * For a NORMAL view, sets the glass view's camera at double scale so the page point at this
     * view's centre lands at the glass view's centre. The glass offset works out to 2 * (offset -
     * width / 2) + glassWidth / 2.
     */
    private void updateMeasureGlassView() {
        if (mMode == Mode.NORMAL) {
            GSTilingView measureGlassTilingView = ((ViewerActivity) getContext()).getViewer2D().getPager().findMeasureGlassTilingView(position);
            if (measureGlassTilingView != null) {
                float dx = mGlobalOffsetX - (getMeasuredWidth() / 2.0f);
                float dy = mGlobalOffsetY - (getMeasuredHeight() / 2.0f);

                // 2 times zoom deeper
                measureGlassTilingView.setupCameraFromZoomRect(new float[] {-(dx / mScale + measureGlassTilingView.getMeasuredWidth() / 2.0f / (mScale * 2)), -(dy / mScale + measureGlassTilingView.getMeasuredHeight() / 2.0f / (mScale * 2)), 0, 0}, mScale * 2);
            }
        }
    }

    /**
     * Past the maximum scale, the scale moves 1/100 of the way toward the gesture factor and
     * ZoomThread then animates down to viewScale. Otherwise the factor is applied, and a page
     * smaller than the view along its fitted axis is animated back to fit, while a larger page
     * gets border snapping. Math.max guards the ratio against a zero height.
     */
    @Override
    public void onPinchEnd(float centerX, float centerY, float scaleFactor) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        float widthScale = getMeasuredWidth() / (mDataSource.GetWidth() * (mLastScale * scaleFactor));
        Viewer2D viewer2D = ((ViewerActivity) getContext()).getViewer2D();
        float realScale = viewer2D.getRealScale(widthScale);

        if ((int) ((BaseApplication) getContext().getApplicationContext()).getMaxScaleInZoom() < (int) (realScale)) {
            mOverMaxScaleBack = true;
            float scaleNormalizationRatio = 100;
            float scaleDelta = mScale / mLastScale + (scaleFactor - mScale / mLastScale) / scaleNormalizationRatio;

            mScale = mLastScale * scaleDelta;

            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float pxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
            float screenWidthMm = metrics.widthPixels / pxPerMm;

            float tofit = mDataSource.GetPapterWidth() * 1000 / screenWidthMm;

            float zoom;
            float imageWidth = mDataSource.GetWidth();
            float screenWidth = metrics.widthPixels;
            zoom = screenWidth / imageWidth;

            float viewScale = tofit * zoom / 100;
            BaseApplication application = (BaseApplication) getContext().getApplicationContext();
            viewScale *= application.getMaxScaleInZoom();

            mZoomThread = new ZoomThread(this, mScale, viewScale, false);
            mZoomThread.start();
        } else {
            mOverMaxScaleBack = false;
            mScale = mLastScale * scaleFactor;

            updateOverlayLastActionTimestamps(System.currentTimeMillis());
            invalidateUI();

            if ((float) mDataSource.GetWidth() / mDataSource.GetHeight() > (float) getMeasuredWidth() / Math.max(getMeasuredHeight(), 1)) {

                if (mDataSource.GetWidth() * mScale < getMeasuredWidth()) {
                    scaleUpAnimated();
                } else {
                    checkTranslate();
                }
            } else {
                if (mDataSource.GetHeight() * mScale < getMeasuredHeight()) {
                    scaleUpAnimated();
                } else {
                    checkTranslate();
                }
            }

        }

        ((ViewerActivity) getContext()).setScalePrecentage(false, 100.0f);

        // Records the zoom rect of the finished pinch and clears the static flag, letting zoom
        // threads run again.
        if (mZoomInProgress) {
            mZoomInProgress = false;
            mLastZoomRect = getZoomRect();
        }
        notifyMeasureControllerViewInvalidated();

        ((ViewerActivity) getContext()).onTilingViewPanPinchFinished(mViewChangedDuringPinch);
    }

    /**
     * Starts a pan from the second pan recognizer in ACTIVE_MOVING; no border check follows when
     * it ends.
     */
    @Override
    public void onPan2Begin(float downX, float downY) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        mViewChangedDuringPanning = false;
        setState(PageState.ACTIVE_MOVING);
        updateOverlayLastActionTimestamps(System.currentTimeMillis());
        ((ViewerActivity) getContext()).onTilingViewPanPinchStarted();
    }

    @Override
    public void onPan2(float downX, float downY, float dx, float dy, float velocityX, float velocityY) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        mViewChangedDuringPanning = true;
        updateOverlayLastActionTimestamps(System.currentTimeMillis());

        mGlobalOffsetX += dx;
        mGlobalOffsetY += dy;

        // The pinch base offset moves too, so a pinch running at the same time rebuilds the camera
        // from the panned position.
        mPinchGlobalOffsetX += dx;
        mPinchGlobalOffsetY += dy;
        invalidateUI();
    }

    /**
     * Returns to ACTIVE_IDLE without checking the borders.
     */
    @Override
    public void onPan2End(float downX, float downY, float dx, float dy, float velocityX, float velocityY) {
        ViewerActivity viewerActivity = (ViewerActivity) getContext();
        if (!viewerActivity.userIntentsToChangeView()) {
            return;
        }

        updateOverlayLastActionTimestamps(System.currentTimeMillis());

        setState(PageState.ACTIVE_IDLE);
        ((ViewerActivity) getContext()).onTilingViewPanPinchFinished(mViewChangedDuringPanning);
    }

    // -------------------------
    // ZOOM ANIMATION
    // -------------------------
    private static class ZoomThread extends Thread {

        private final float mStartScale;
        private final float mEndScale;
        private final GSTilingView mTilingView;
        /**
         * Set by onPinchBegin when a user pinch cancels the zoom; checked before each sleep, and
         * the thread returns without posting its pinch end.
         */
        private boolean mCanCancel = false;

        ZoomThread(GSTilingView tilingView, float startScale, float endScale, boolean cancel) {
            mStartScale = startScale;
            mEndScale = endScale;
            mTilingView = tilingView;
            mCanCancel = cancel;
        }

        /**
         * Replays a synthetic pinch at the view centre on the UI thread: one begin, 31 pinch steps
         * 20 ms apart, then an end with the full factor and ACTIVE_IDLE. For example, scale 1 to 3
         * gives factors rising from 1 to 3.
         */
        @Override
        public void run() {
            if (mZoomInProgress) {
                return;
            }
            super.run();

            final float toScale = mEndScale / mStartScale;

            mTilingView.post(new Runnable() {
                @Override
                public void run() {
                    mTilingView.onPinchBegin(mTilingView.getMeasuredWidth() / 2.0f, mTilingView.getMeasuredHeight() / 2.0f, false);
                }
            });

            try {
                if (mCanCancel) {
                    return;
                }
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 90 degrees in 30 parts is 3 degrees per step. sin runs 0 to 1, so factors ease out
            // from 1 to toScale, reaching it at step 30.
            final float angleInDegrees = 90.0f;
            final float anglePart = angleInDegrees / 30;

            for (int i = 0; i <= 30; i++) {
                final float sin = (float) Math.sin(Math.toRadians(i * anglePart)) * (toScale - 1.0f);
                mTilingView.post(new Runnable() {

                    @Override
                    public void run() {
                        mTilingView.onPinch(mTilingView.getMeasuredWidth() / 2.0f, mTilingView.getMeasuredHeight() / 2.0f, sin + 1.0f);
                    }
                });
                try {
                    if (mCanCancel) {
                        return;
                    }
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mTilingView.post(new Runnable() {
                @Override
                public void run() {
                    mTilingView.onPinchEnd(mTilingView.getMeasuredWidth() / 2.0f, mTilingView.getMeasuredHeight() / 2.0f, toScale);
                }
            });

            mTilingView.post(new Runnable() {
                @Override
                public void run() {
                    mTilingView.setState(PageState.ACTIVE_IDLE);
                }
            });
        }
    }

    /**
     * Same synthetic pinch as ZoomThread, but centred on a given screen point, so that point stays
     * fixed while zooming.
     */
    private static class ZoomThreadAroundXY extends Thread {

        private final float mStartScale;
        private final float mEndScale;
        private final GSTilingView mTilingView;
        private boolean mCanCancel = false;
        private final float mStartX;
        private final float mStartY;

        ZoomThreadAroundXY(GSTilingView tilingView, float startScale, float endScale, boolean cancel, float startX, float startY) {
            mStartScale = startScale;
            mEndScale = endScale;
            mTilingView = tilingView;
            mCanCancel = cancel;
            mStartX = startX;
            mStartY = startY;
        }

        @Override
        public void run() {
            if (mZoomInProgress) {
                return;
            }
            super.run();

            final float toScale = mEndScale / mStartScale;

            mTilingView.post(new Runnable() {
                @Override
                public void run() {
                    mTilingView.onPinchBegin(mStartX, mStartY, false);
                }
            });

            try {
                if (mCanCancel) {
                    return;
                }
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final float angleInDegrees = 90.0f;
            final float anglePart = angleInDegrees / 30;

            for (int i = 0; i <= 30; i++) {
                final float sin = (float) Math.sin(Math.toRadians(i * anglePart)) * (toScale - 1.0f);
                mTilingView.post(new Runnable() {

                    @Override
                    public void run() {
                        mTilingView.onPinch(mStartX, mStartY, sin + 1.0f);
                    }
                });
                try {
                    if (mCanCancel) {
                        return;
                    }
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            mTilingView.post(new Runnable() {
                @Override
                public void run() {
                    mTilingView.onPinchEnd(mStartX, mStartY, toScale);
                }
            });

            mTilingView.post(new Runnable() {
                @Override
                public void run() {
                    mTilingView.setState(PageState.ACTIVE_IDLE);
                }
            });
        }
    }

    /**
     * Every tap is reported to the activity first. A second tap within 300 ms zooms to the maximum
     * scale around the tap when the scale is below 0.95, and otherwise fits the page. A single tap
     * goes to the measure, marker, zone and text-link overlays in turn; the first that handles it
     * stops the chain, and if none does, the measure controller gets the tap in measure mode.
     */
    @Override
    public void handleClick(float x, float y) {

        ((ViewerActivity) getContext()).onTilingViewTapped();

        if (SystemClock.elapsedRealtime() - mLastClickTime < 300) {
            ViewerActivity viewerActivity = (ViewerActivity) getContext();
            if (!viewerActivity.userIntentsToChangeView()) {
                return;
            }

            if (mScale < 0.95) {
                setMaxScale(x, y);
            } else {
                zoomOut();
            }
            ((ViewerActivity) getContext()).onViewChangedByUser();
        } else {
            mLastClickTime = SystemClock.elapsedRealtime();

            if (!mMeasureOverlay.handleClick(x, y))
                if (!mMarkerOverlay.handleClick(x, y))
                    if (!mZoneOverlay.handleClick(x, y))
                        if (!mTextLinkOverlay.handleClick(x, y)) {
                            Viewer2D viewer2D = ((ViewerActivity) getContext()).getViewer2D();
                            if (viewer2D.isInMeasureMode()) {
                                MeasureController measureController = viewer2D.getMeasureController();
                                if (measureController != null)
                                    measureController.onUpTap();
                            }
                        }
        }
    }

    /**
     * Returns true for multi-touch. While moving, it returns false when dragging right with the
     * page's left edge at or inside the view (offset >= 0), or dragging left with the right edge
     * within the view plus one pixel; otherwise true.
     */
    public boolean onHandleTouch(MotionEvent ev) {

        if (ev.getPointerCount() > 1) {
            return true;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            down[0] = ev.getX();
            down[1] = ev.getY();
            mClickInProgress = false;
        }

        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            dist[0] = ev.getX() - down[0];
            dist[1] = ev.getY() - down[1];

            if (dist[0] >= 0 && mGlobalOffsetX >= 0) {
                return false;
            } else if (dist[0] <= 0 && mGlobalOffsetX + ((mDataSource.GetWidth()) * mScale) <= getMeasuredWidth() + 1) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Animates to the same fitted, centred camera as firstTimeRender.
     */
    private void scaleUpAnimated() {
        float height = getMeasuredHeight();
        float width = getMeasuredWidth();
        if ((float) mDataSource.GetWidth() / mDataSource.GetHeight() > width / height) {

            float zoomScale = width / mDataSource.GetWidth();
            float yOffset = (height - mDataSource.GetHeight() * zoomScale) / 2;

            mAnimateThread = new AnimateThread(0, yOffset, zoomScale);
            mAnimateThread.start();

        } else {
            float zoomScale = height / mDataSource.GetHeight();
            float xOffset = (width - mDataSource.GetWidth() * zoomScale) / 2;

            mAnimateThread = new AnimateThread(xOffset, 0, zoomScale);
            mAnimateThread.start();
        }

    }

    /**
     * With true, the preview bitmap is recycled as well and the mini map loses its preview. Tile
     * bitmaps are recycled directly here, not handed back through the queue as in
     * prepareRenderList.
     */
    public void cleanUpBitmaps(boolean delayeInToZeroIfPossible) {
        cleanupSync(delayeInToZeroIfPossible);
    }

    private void cleanupSync(boolean delayeInToZeroIfPossible) {
        if (delayeInToZeroIfPossible && mPreviewBitmap != null) {
            if (mMiniMapView != null) {
                mMiniMapView.setPreview(null);
                setMiniMapEnable(mMiniMapEnable);
            }
            if (mPreviewBitmap.bitmap != null) {
                mPreviewBitmap.bitmap.recycle();
            }
            mPreviewBitmap.bitmap = null;
        }
        for (int i = 0; i < mLevels.size(); i++) {
            ArrayList<BitmapEntry> recylelist = mLevels.get(i);
            for (BitmapEntry tile : recylelist) {
                if (tile.bitmap != null) {
                    GSBitmap bitmap = tile.bitmap;
                    tile.bitmap = null;
                    bitmap.recycle();
                }
                tile.waitingForLoad = false;
            }
        }
    }

    /**
     * Marks the view destroyed so draws stop after the background, releases every bitmap including
     * the preview, and detaches and drops the queue.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setState(PageState.DESTROYED);
        if (mMiniMapView != null) {
            mMiniMapView.setPreview(null);
        }
        invalidateUI();
        cleanUpBitmaps(true);
        if (mQueue != null) {
            mQueue.setTilingView(null);
            mQueue = null;
        }
    }

    /**
     * Needs mQueue to be non-null, since clear and setTilingView are called on it unguarded. The
     * state is set first so later draws stop.
     */
    public void setDestroyed() {
        setState(PageState.DESTROYED);
        stopTileLoading();
        mQueue.clear();
        mQueue.setTilingView(null);
        mQueue.setDebugView(null);
        cleanUpBitmaps(true);

        mQueue = null;
    }

    /**
     * Leaves only the preview in use: tile loading stops, and every tile bitmap is freed.
     */
    public void moveToPreloadedState() {
        setState(PageState.PRELOADED);
        stopTileLoading();
        loadPreview();
        invalidateUI();
    }

    /**
     * Moves to PRELOADED first so startTileLoading's active-state guard lets the reload through.
     * The flag makes the next draw snap the borders without animation.
     */
    public void checkPositionAfterRender() {
        mCheckPositionAfterRender = true;
        moveToPreloadedState();
        startTileLoading();
    }

    /**
     * Consumed by the next draw, which snaps the offset without animating.
     */
    public void checkBorders() {
        mCheckBorders = true;
    }

    /**
     * Forwards the callback to the pager with this page's position.
     */
    public void onAllTileBitmapsLoaded() {
        pager.onAllTileBitmapsLoaded(position);
    }
}
