/*
 * Runs an interactive polyline measurement over the model view. A delegate holds the points, the
 * selection and the geometry. A pan tool draws the magnifier glass. The controller keeps text
 * labels for edge lengths, angles, total length and area. Taps and pans pick a point or edge
 * center, insert, move or delete points through the delegate, refresh the affected labels and ask
 * the listener to redraw. setMeasurePanTool must be called before any method that reaches
 * mMeasurePanTool, including setSelectionType with a placeholder type. Label lists stay aligned
 * with the delegate's points: n points give n-1 edge labels and n-2 angle labels.
 */
package com.bellano.bimx.measure;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.elementinfo.BXElemInfoType;
import com.bellano.bimx.hm.elementinfo.ElemInfoFormatter;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.SettingsHelper;

import java.util.ArrayList;

public class MeasureController implements MeasureLabelUpdater {
    
    /**
     * Returns true when the current model is licensed. Otherwise it shows the purchase alert with
     * the Measure cause on the activity's fragment manager and returns false, so callers should
     * stop the measure action.
     */
    public static boolean checkLicense(Activity activity) {
        int modelId = ModelManager.Get().GetCurrentHyperModelID();
        LicenseManager lm = LicenseManager.getInstance();
        if (lm.isModelLicensed(modelId)) {
            return true;
        } else {
            lm.purchaseAlert(modelId, LicenseManager.PurchaseAlertCause.Measure, activity.getFragmentManager());
            return false;
        }
    }

    
    /**
     * Tells displayMagnifierOver where to place the glass: on the append placeholder, on a point
     * marker, or on an edge-center marker.
     */
    public enum PointType {
        AppendPlaceholder,
        MeasurePointMarker,
        MeasureEdgeCenterMarker
    }

    
    private static final String                      LOG_TAG                    = "MeasureController";

    private ViewerActivity                           mViewerActivity;

    private MeasureControllerDelegate                mDelegate;
    private MeasurePanTool                           mMeasurePanTool;

    private MeasureControllerListener                mListener;
    private MeasureCoordinateConverter               mCoordinateConverter;

    /**
     * One label per edge; list position i and the label's own index both equal edge i, which joins
     * points i and i+1.
     */
    private ArrayList<MeasureLabel>                  mEdgeLengthLabels          = new ArrayList<MeasureLabel>();
    /**
     * One label per inner point; list position i holds the angle at point i+1, because the first
     * and last points have no angle.
     */
    private ArrayList<MeasureLabel>                  mAngleLabels               = new ArrayList<MeasureLabel>();
    private MeasureLabel                             mTotalLengthLabel          = new MeasureLabel( MeasureLabel.LabelType.TotalLengthLabel );
    private MeasureLabel                             mAreaLabel                 = new MeasureLabel( MeasureLabel.LabelType.AreaLabel );
    private Paint                                    mLabelTextPaint;

    /**
     * Set when a pan starts and read when it ends: a new point that lands badly is deleted, while
     * an existing point is moved back to mLastMovementStartingPoint.
     */
    private boolean                                  mMovingPointIsNewlyCreated = false;

    /**
     * Chooses which end of the polyline anchors the total-length label; see
     * getTotalLengthLabelAnchorIndex.
     */
    private boolean                                  mTotalLengthAlignsToFrontEnd;

    /**
     * Append-placeholder position in model-space coordinates, recomputed by
     * updatePointCreationLocation; null until that first runs.
     */
    private PointF                                   mPointCreationLocation;
    /**
     * Glass center captured when a pan begins; it is both the start location of an inserted point
     * and the location an existing point reverts to.
     */
    private PointF                                   mLastMovementStartingPoint;

    
    public MeasureController(ViewerActivity viewerActivity, MeasureControllerDelegate measureControllerDelegate, MeasureControllerListener listener, MeasureCoordinateConverter coordinateConverter) {
        this.mViewerActivity = viewerActivity;
        this.mDelegate = measureControllerDelegate;
        this.mListener = listener;
        this.mCoordinateConverter = coordinateConverter;
        
        // Must come after mViewerActivity is assigned, because the paint's text size is read from
        // the activity's display metrics.
        mLabelTextPaint = createLabelTextPaint();
    }

    
    public void setMeasurePanTool(MeasurePanTool measurePanTool) {
        mMeasurePanTool = measurePanTool;
    }

    
    public MeasureControllerDelegate getDelegate() {
        return mDelegate;
    }

    public MeasureCoordinateConverter getCoordinateConverter() {
        return mCoordinateConverter;
    }

    
    public String getFirstMeasurePointAsString() {
        return mDelegate.getPointAsStringAt( 0 );
    }

    
    /**
     * Order matters after a zoom or pan: labels are laid out at the new scale, then the
     * placeholder is recomputed, and only then does reLinkMagnifier read mPointCreationLocation to
     * place the glass again.
     */
    public void handleNavigation(float zoomScale) {
        mDelegate.setZoomScale( zoomScale );
        mListener.redrawMeasureBaseView( true );
        setFrameAndVisibilityOfLabels();
        updatePointCreationLocation();
        // The glass is hidden without animation first, so reLinkMagnifier can show it again at the
        // new position or leave it hidden.
        mMeasurePanTool.dismissGlassAnimated( false, null );
        reLinkMagnifier();
    }

    public void startMeasure() {
        int numPoints = mDelegate.getNumberOfPoints();
        // Selecting the back placeholder at index numPoints also recomputes
        // mPointCreationLocation, which the next line needs.
        setSelectionType( MeasureSelectionType.AppendPlaceholderBack, numPoints );
        mMeasurePanTool.displayGlassCenterAt( mPointCreationLocation.x, mPointCreationLocation.y, false, false );
        mMeasurePanTool.fallInAnimation();
        mListener.redrawMeasureBaseView( false );
    }

    /**
     * Only the two append-placeholder selections move the placeholder; point and edge-center
     * selections leave mPointCreationLocation unchanged.
     */
    private void setSelectionType(MeasureSelectionType selectionType, int selectionIndex) {
        mDelegate.setSelectionType( selectionType, selectionIndex );
        if( selectionType == MeasureSelectionType.AppendPlaceholderFront || selectionType == MeasureSelectionType.AppendPlaceholderBack ) {
            updatePointCreationLocation();
        }
        mListener.redrawMeasureBaseView( true );
    }

    public boolean onUpTap() {
        MeasureSelectionType selectionType = mDelegate.getSelectionType();
        int numberOfPoints = mDelegate.getNumberOfPoints();
        // With nothing selected or no points, the tap is not consumed.
        if( selectionType == MeasureSelectionType.None || numberOfPoints <= 0 ) {
            return false;
        }

        // Clearing the selection is posted to the UI thread, so it runs after this method has
        // already returned true.
        mViewerActivity.runOnUiThread( new Runnable() {
            public void run() {
                dismissMagnifierAnimated( true );
            }
        } );

        return true;
    }

    /**
     * Result of lookUpPointAt. When a hit is found, exactly one of the two indices is set and the
     * other is -1; pointLocation is in screen coordinates.
     */
    public class TappedPoint {
        final int    pointMarkerIndex;
        final int    edgeCenterMarkerIndex;
        final PointF pointLocation;

        TappedPoint(int pIdx, int cIdx, PointF pCenter) {
            pointMarkerIndex = pIdx;
            edgeCenterMarkerIndex = cIdx;
            pointLocation = pCenter;
        }
    }

    /**
     * Returns the nearest point marker or edge-center marker within POINT_MARKER_TAP_MAX_DISTANCE
     * of the screen position, or null. Squared distances are compared to avoid a square root.
     * Points and edge centers share one running minimum, so an edge center wins only when strictly
     * closer. For example, a point at 400 px² and an edge center at 225 px², both under the limit,
     * give the edge center, and pointMarkerIndex is reset to -1.
     */
    public TappedPoint lookUpPointAt(float x, float y) {
        PointF tappedPoint = new PointF( x, y );

        int nPoints = mDelegate.getNumberOfPoints();
        // Starts at the largest float so the first candidate under the limit is always taken.
        float mDistanceSquared = Float.MAX_VALUE;
        int pointMarkerIndex = -1;
        int edgeCenterMarkerIndex = -1;
        PointF pointCenter = null;
        boolean pointFound = false;

        for( int i = 0; i < nPoints; i++ ) {
            PointF p = mDelegate.modelHostViewCoordsOfPointAt( i );
            PointF w = mCoordinateConverter.modelSpacePointToScreen( p );
            float dx = w.x - tappedPoint.x;
            float dy = w.y - tappedPoint.y;
            float distSquared = dx * dx + dy * dy;

            // if the distance is closer than 30 PX
            if( distSquared < MeasureConfig.POINT_MARKER_TAP_MAX_DISTANCE * MeasureConfig.POINT_MARKER_TAP_MAX_DISTANCE && distSquared < mDistanceSquared ) {
                pointFound = true;
                mDistanceSquared = distSquared;
                pointMarkerIndex = i;
                pointCenter = w;
            }
        }

        // An edge center sits between points i and i+1, so there are nPoints-1 of them; with fewer
        // than two points this loop does nothing.
        for( int i = 0; i < nPoints - 1; i++ ) {
            PointF c = mDelegate.modelHostViewCoordsOfEdgeCenterAt( i );
            PointF v = mCoordinateConverter.modelSpacePointToScreen( c );

            float dx = v.x - tappedPoint.x;
            float dy = v.y - tappedPoint.y;
            float distSquared = dx * dx + dy * dy;

            // if the distance is closer than 30 PX
            if( distSquared < MeasureConfig.POINT_MARKER_TAP_MAX_DISTANCE * MeasureConfig.POINT_MARKER_TAP_MAX_DISTANCE && distSquared < mDistanceSquared ) {
                pointFound = true;
                mDistanceSquared = distSquared;
                pointMarkerIndex = -1;
                edgeCenterMarkerIndex = i;
                pointCenter = v;
            }
        }

        return pointFound ? new TappedPoint( pointMarkerIndex, edgeCenterMarkerIndex, pointCenter ) : null;
    }

    
    /**
     * Returns true as soon as a marker is hit. The magnifier and broadcast work is posted to the
     * UI thread and runs afterwards.
     */
    public boolean onScreenTapped(float x, float y) {
        TappedPoint point = lookUpPointAt( x, y );

        if( point == null ) {
            return false;
        }

        mViewerActivity.runOnUiThread( new Runnable() {
            public void run() {
                // A point hit selects the point and broadcasts its index with its screen location.
                // An edge-center hit only selects the edge and sends no broadcast.
                if( point.pointMarkerIndex != -1 ) {
                    displayMagnifierOver( PointType.MeasurePointMarker, point.pointMarkerIndex, false );
                    // work on the point
                    Intent intent = new Intent( "MEASURE_POINT_SELECTED" );
                    intent.putExtra( "POINT_MARKER_INDEX", point.pointMarkerIndex );
                    intent.putExtra( "POINT_LOCATION_X", point.pointLocation.x );
                    intent.putExtra( "POINT_LOCATION_Y", point.pointLocation.y );
                    mViewerActivity.sendBroadcast( intent );
                } else if( point.edgeCenterMarkerIndex != -1 ) {
                    displayMagnifierOver( PointType.MeasureEdgeCenterMarker, point.edgeCenterMarkerIndex, false );
                }
            }
        } );

        return true;
    }

    
    public void onMeasureViewInvalidated() {
        // The pan tool is refreshed before the labels are laid out again.
        mMeasurePanTool.onMeasureViewInvalidated();
        setFrameAndVisibilityOfLabels();
    }

    
    /**
     * Starts a drag. The glass center is recorded before any insertion, because insertNewPointAt
     * places the new point at mLastMovementStartingPoint. Dragging a placeholder adds a point at
     * the matching end. Dragging an edge center splits that edge. Dragging a point moves it in
     * place. Each insertion also selects the new point, so the selection index read afterwards is
     * the point being dragged.
     */
    public void onMagnifierPanStarted() {
        mMeasurePanTool.displayGlassAnimated( true );
        mLastMovementStartingPoint = mMeasurePanTool.getGlassCenter();
        MeasureSelectionType selectionType = mDelegate.getSelectionType();
        // Default guess is that anything except a Point selection creates a point; the cases below
        // set the flag explicitly.
        mMovingPointIsNewlyCreated = selectionType != MeasureSelectionType.Point;
        switch( selectionType ) {
            case AppendPlaceholderFront:
                insertNewPointAt( 0 );
                mMovingPointIsNewlyCreated = true;
                mTotalLengthAlignsToFrontEnd = true;
                break;
            case AppendPlaceholderBack:
                insertNewPointAt( mDelegate.getNumberOfPoints() );
                mMovingPointIsNewlyCreated = true;
                mTotalLengthAlignsToFrontEnd = false;
                break;
            case EdgeCenter:
                // Edge i joins points i and i+1, so the new point goes in at i+1. For example,
                // splitting edge 1 of a 3-point line makes the new point index 2.
                insertNewPointAt( mDelegate.getSelectionIndex() + 1 );
                mMovingPointIsNewlyCreated = true;
                break;
            case Point: {
                mMovingPointIsNewlyCreated = false;
                int selectionIndex = mDelegate.getSelectionIndex();
                // Dragging the first or last point moves the total-length anchor to that end; an
                // inner point leaves the anchor unchanged.
                if( selectionIndex == 0 ) {
                    mTotalLengthAlignsToFrontEnd = true;
                } else if( selectionIndex + 1 == mDelegate.getNumberOfPoints() ) {
                    mTotalLengthAlignsToFrontEnd = false;
                }
                break;
            }
            default:
                break;
        }

        int selectionIndex = mDelegate.getSelectionIndex();
        mDelegate.setPointMoving( true, selectionIndex );
        mListener.redrawMeasureBaseView( false );
    }

    
    /**
     * Moves the selected point to the glass center and refreshes only the labels it affects: the
     * two edges touching it and the angles at itself and both neighbours. Angle indices passed
     * here are point indices. For example, with 5 points and index 2, this refreshes edges 1 and 2
     * and the angles at points 2, 3 and 1. Total length and area are always refreshed.
     */
    public void onMagnifierMoved() {
        int nPoints = mDelegate.getNumberOfPoints();
        int index = mDelegate.getSelectionIndex();
        PointF pt = mMeasurePanTool.getGlassCenter();
        mDelegate.updatePointAt( index, pt );
        if( index > 0 ) {
            updateEdgeLengthLabelTextAt( index - 1 );
        }
        if( index + 1 < nPoints ) {
            updateEdgeLengthLabelTextAt( index );
        }
        if( index > 0 && index + 1 < nPoints ) {
            updateAngleLabelTextAt( index );
        }
        // The neighbour after the moving point has an angle only if it is not the last point,
        // which means index+2 < nPoints.
        if( index + 1 > 0 && index + 2 < nPoints ) {
            updateAngleLabelTextAt( index + 1 );
        }
        // The neighbour before the moving point has an angle only if it is not the first point,
        // which means index > 1.
        if( 1 < index && index < nPoints ) {
            updateAngleLabelTextAt( index - 1 );
        }
        updateTotalLengthLabelText();
        updateAreaLabelText();
        mListener.redrawMeasureBaseView( true );
    }

    
    /**
     * Finishes a drag in one of three ways. A valid spot with no zero-length edge keeps the point.
     * An invalid spot deletes a new point or reverts an existing one. A valid spot that collapses
     * an edge deletes the point, merging it with its neighbour. The redraw-sequence stop at the
     * end tells the listener the drag's continuous redraws are over.
     */
    public void onMagnifierPanEnded() {
        final int selectedIndex = mDelegate.getSelectionIndex();

        mDelegate.setPointMoving( false, selectedIndex );

        int nPoints = mDelegate.getNumberOfPoints();

        // An edge shorter than 1e-05 counts as collapsed, which happens when the point is dropped
        // onto its neighbour.
        final boolean leadingEdgeDegenerate = selectedIndex > 0 && mDelegate.getEdgeLengthAt( selectedIndex - 1 ) < 1e-05;
        final boolean trailingEdgeDegenerate = selectedIndex + 1 < nPoints && mDelegate.getEdgeLengthAt( selectedIndex ) < 1e-05;

        final boolean anyEdgeDegenerate = leadingEdgeDegenerate || trailingEdgeDegenerate;
        final boolean validLocation = mDelegate.isPointApplicable( selectedIndex );
        // True only for a point just created at the first or last position, which is a placeholder
        // drag.
        final boolean pointAppendedAtEnd = mMovingPointIsNewlyCreated && ( selectedIndex + 1 == nPoints || selectedIndex == 0 );

        if( validLocation && !anyEdgeDegenerate ) {
            if( pointAppendedAtEnd ) {
                // After a successful append, the glass goes to the placeholder at the same end, so
                // the user can keep extending the line.
                displayMagnifierOverAppendPlaceholderFrom( selectedIndex, false );
            } else {
                // The glass is dismissed with animation first, and the point marker is shown again
                // only when the animation's callback runs.
                mMeasurePanTool.dismissGlassAnimated( true, new Runnable() {
                    public void run() {
                        displayMagnifierOver( PointType.MeasurePointMarker, selectedIndex, false );
                    }
                } );
            }
        } else if( !validLocation ) {
            if( mMovingPointIsNewlyCreated ) {
                // pointDeletionAt already dismisses or moves the glass; the calls below then place
                // it where this case needs it.
                pointDeletionAt( selectedIndex );
                if( pointAppendedAtEnd ) {
                    int count = mDelegate.getNumberOfPoints();
                    if( count > 0 ) {
                        // A point added at the back makes the placeholder follow the new last
                        // point, count-1. A front addition uses index 0, which selects the front
                        // placeholder because 0 is not the last index once more than one point
                        // remains.
                        if( selectedIndex > 0 ) {
                            displayMagnifierOverAppendPlaceholderFrom( count - 1, false );
                        } else {
                            displayMagnifierOverAppendPlaceholderFrom( 0, false );
                        }
                    } else {
                        displayMagnifierOverAppendPlaceholderFrom( -1, false );
                    }
                } else {
                    // A point split from edge i-1 has been removed, so edge i-1 again joins the
                    // original two points, and the glass returns to that edge's center.
                    displayMagnifierOver( PointType.MeasureEdgeCenterMarker, selectedIndex - 1, false );
                }
            } else {
                // An existing point dropped on an invalid spot goes back to where the drag
                // started, and every label is recomputed.
                PointF revertedLocation = mLastMovementStartingPoint;
                mDelegate.updatePointAt( selectedIndex, revertedLocation );
                updateEveryLabelText();
                displayMagnifierOver( PointType.MeasurePointMarker, selectedIndex, false );
            }
        } else {
            pointDeletionAt( selectedIndex );
            updateEveryLabelText();
            // With a collapsed leading edge, the previous point, which the deleted one merged
            // into, is selected. Otherwise the point that shifted down into selectedIndex is
            // selected.
            if( leadingEdgeDegenerate ) {
                displayMagnifierOver( PointType.MeasurePointMarker, selectedIndex - 1, false );
            } else {
                displayMagnifierOver( PointType.MeasurePointMarker, selectedIndex, false );
            }
        }
        mListener.redrawMeasureBaseView( true );
        mListener.onRedrawRequestSequenceStopped();
    }

    /**
     * index only decides which end the placeholder sits at. With no points, or when index is the
     * last point, the back is used; any other index, including -1 with points present, selects the
     * front. For example, with 3 points, index 2 picks the back and index 0 picks the front.
     */
    public void displayMagnifierOverAppendPlaceholderFrom(int index, boolean animate) {
        int nPoints = mDelegate.getNumberOfPoints();
        if( nPoints == 0 ) {
            setSelectionType( MeasureSelectionType.AppendPlaceholderBack, nPoints );
        } else if( index + 1 == nPoints ) {
            setSelectionType( MeasureSelectionType.AppendPlaceholderBack, nPoints );
        } else {
            setSelectionType( MeasureSelectionType.AppendPlaceholderFront, 0 );
        }
        displayMagnifierOver( MeasureController.PointType.AppendPlaceholder, index, animate );
    }

    /**
     * The old glass is hidden without animation first. For AppendPlaceholder the index is ignored
     * and the glass goes to the newly computed placeholder. For markers, the selection is set
     * before the glass is placed at the delegate's coordinates for that point or edge center.
     */
    public void displayMagnifierOver(PointType type, int index, boolean animate) {
        PointF p;
        mMeasurePanTool.dismissGlassAnimated( false, null );
        switch( type ) {
            case AppendPlaceholder:
                MeasureController.this.updatePointCreationLocation();
                mListener.redrawMeasureBaseView( true );
                mMeasurePanTool.displayGlassCenterAt( mPointCreationLocation.x, mPointCreationLocation.y, true, animate );
                break;
            case MeasurePointMarker:
                setSelectionType( MeasureSelectionType.Point, index );
                p = mDelegate.modelHostViewCoordsOfPointAt( index );
                mMeasurePanTool.displayGlassCenterAt( p.x, p.y, true, animate );
                break;
            case MeasureEdgeCenterMarker:
                setSelectionType( MeasureSelectionType.EdgeCenter, index );
                p = mDelegate.modelHostViewCoordsOfEdgeCenterAt( index );
                mMeasurePanTool.displayGlassCenterAt( p.x, p.y, true, animate );
                break;
            default:
                break;
        }
    }

    
    /**
     * Clears the selection to None and hides the magnifier, optionally with animation.
     */
    public void dismissMagnifierAnimated(boolean animated) {
        setSelectionType( MeasureSelectionType.None, 0 );
        mMeasurePanTool.dismissMagnifierAnimated( animated );
    }

    /**
     * After navigation, puts the glass back over whatever is selected, or hides it when nothing is
     * selected or the selected marker is off screen. p stays null only for None, which the
     * condition below excludes.
     */
    private void reLinkMagnifier() {
        MeasureSelectionType type = mDelegate.getSelectionType();
        PointF p = null;
        boolean isInFrustum = false;
        switch( type ) {
            case AppendPlaceholderFront:
            case AppendPlaceholderBack:
                p = mPointCreationLocation;
                isInFrustum = true; // virtual point is always located in the visible
                                    // area
                break;
            case EdgeCenter: {
                int selectedIndex = mDelegate.getSelectionIndex();
                p = mDelegate.modelHostViewCoordsOfEdgeCenterAt( selectedIndex );
                isInFrustum = mDelegate.isInFrustumEdgeCenterAt( selectedIndex );
                break;
            }
            case Point: {
                int selectedIndex = mDelegate.getSelectionIndex();
                p = mDelegate.modelHostViewCoordsOfPointAt( selectedIndex );
                isInFrustum = mDelegate.isInFrustumPointAt( selectedIndex );
                break;
            }
            default:
                break;
        }

        if( type != MeasureSelectionType.None && isInFrustum ) {
            mMeasurePanTool.displayGlassCenterAt( p.x, p.y, false, false );
        } else {
            mMeasurePanTool.dismissMagnifierAnimated( true );
        }
    }

    /**
     * Selecting the new point right after insertion makes later setPointMoving and updatePointAt
     * calls address it.
     */
    private void insertNewPointAt(int index) {
        pointInsertionTo( mLastMovementStartingPoint, index );
        setSelectionType( MeasureSelectionType.Point, index );
    }

    /**
     * Label lists grow at their end rather than at the insertion index. Labels are identified by
     * position, so appending keeps label i on edge i, and updateEveryLabelText then recalculates
     * every text for the shifted geometry. For example, going from 2 to 3 points adds edge label 1
     * and the angle label for point 1.
     */
    private void pointInsertionTo(PointF point, int index) {
        int originalNPoints = mDelegate.getNumberOfPoints();
        mDelegate.insertPointAt( index, point );
        if( originalNPoints >= 1 ) {
            addNewEdgeLengthLabel( originalNPoints - 1 );
        }

        if( originalNPoints >= 2 ) {
            addNewAngleLabel( originalNPoints - 2 );
        }
        updateEveryLabelText();
    }

    /**
     * Removes the point and drops the last edge and angle label, so the counts become n-2 and n-3
     * and every text is recalculated. The empty checks cover deleting from 1 or 2 points.
     * Afterwards the selection is cleared, or, when no points remain, the back placeholder is
     * shown so a new measure can start.
     */
    public void pointDeletionAt(int index) {
        mDelegate.deletePointAt( index );
        if( !mEdgeLengthLabels.isEmpty() ) {
            removeLastEdgeLengthLabel();
        }
        if( !mAngleLabels.isEmpty() ) {
            removeLastAngleLabel();
        }
        updateEveryLabelText();
        if( mDelegate.getNumberOfPoints() > 0 ) {
            dismissMagnifierAnimated( false );
        } else {
            displayMagnifierOverAppendPlaceholderFrom( -1, false );
        }
    }

    public PointF getAppendPlaceholderPosition() {
        return mPointCreationLocation;
    }

    /**
     * Computes the append-placeholder position and stores it, in model space, both here and in the
     * delegate. With no points it is the anchor shifted by the glass offset. Otherwise
     * MeasureLabelAligner places it in y-up coordinates inside the visible rect, with y flipped
     * using viewHeight before and after. For example, handleSize 40 and glassOffset.y -20 give
     * handle offsets of 20 horizontally and 40 vertically.
     */
    private void updatePointCreationLocation() {
        PointF mAppendPlaceholderModelHostViewAnchor = mDelegate.modelHostViewCoordsOfAppendPlaceholderAnchor();
        PointF mAppendPlaceholderAnchor = mCoordinateConverter.modelSpacePointToScreen( mAppendPlaceholderModelHostViewAnchor );
        PointF glassOffset = mMeasurePanTool.getGlassOffset();
        if( mDelegate.getNumberOfPoints() == 0 ) {
            mPointCreationLocation = new PointF( mAppendPlaceholderAnchor.x + glassOffset.x, mAppendPlaceholderAnchor.y + glassOffset.y );
        } else {
            final float handleSize = mMeasurePanTool.getHandleSize();
            final float glassDiagonal = mMeasurePanTool.getGlassSize() * 0.75f * 1.0f;
            final float handleOffsetX = handleSize / 2 * 1.0f;
            final float handleOffsetY = handleSize / 2 * 1.0f - glassOffset.y * 1.0f;

            float visibleScreenRect[] = mDelegate.getVisibleScreenSpaceRectOfModelHostView();
            float visibleFrame[] = new float[4];
            // Entries 1 and 3 of the visible rect are swapped, to match the flipped y axis passed
            // to the aligner.
            visibleFrame[0] = visibleScreenRect[0];
            visibleFrame[1] = visibleScreenRect[3];
            visibleFrame[2] = visibleScreenRect[2];
            visibleFrame[3] = visibleScreenRect[1];
            int viewHeight = mCoordinateConverter.getMeasureViewHeight();

            float[] alignedPoint = MeasureLabelAligner.AlignAppendPlaceholder( new float[] { mAppendPlaceholderAnchor.x, viewHeight - mAppendPlaceholderAnchor.y },
                    glassDiagonal, new float[] { handleOffsetX, 1.0f, handleOffsetX, handleOffsetY }, visibleFrame );
            mPointCreationLocation = new PointF( alignedPoint[0], viewHeight - alignedPoint[1] );
        }

        mPointCreationLocation = mCoordinateConverter.screenPointToModelSpace( mPointCreationLocation );
        mDelegate.updateAppendPlaceHolderPosition( mPointCreationLocation );
    }

    public void onDrawingSelectorLabelTapped(ViewerActivity viewerActivity, View anchorView) {
        // Toggles the drawing selector popup: a second tap on the label closes it.
        if( viewerActivity.isDrawingSelectorPopupOn() ) {
            viewerActivity.removeDrawingSelectorPopup();
        } else {
            viewerActivity.showDrawingSelectorView( anchorView, mDelegate );
        }
    }

    //------------------------------------------------------------------------
    // Labels
    //------------------------------------------------------------------------

    private int getUnitType() {
        // Read from settings on every call, so a change of units takes effect at the next label
        // update.
        int unitType;
        unitType = SettingsHelper.getInfoUnits( mViewerActivity );
        return unitType;
    }

    /* MeasureLabelUpdater */
    public void updateEveryLabelText() {
        int unitType = getUnitType();

        for( int i = 0; i < mEdgeLengthLabels.size(); i++ ) {
            MeasureLabel edgeLengthLabel = mEdgeLengthLabels.get( i );
            String text = ElemInfoFormatter.format( mDelegate.getEdgeLengthAt( edgeLengthLabel.getIndex() ), BXElemInfoType.Length, unitType );
            edgeLengthLabel.updateLabelText( text );
            updateLabelSize( edgeLengthLabel );
        }

        for( int i = 0; i < mAngleLabels.size(); i++ ) {
            MeasureLabel angleLabel = mAngleLabels.get( i );
            String text = ElemInfoFormatter.format( mDelegate.getAngleAt( angleLabel.getIndex() ), BXElemInfoType.Angle, unitType );
            angleLabel.updateLabelText( text );
            updateLabelSize( angleLabel );
        }

        updateTotalLengthLabelText();
        updateAreaLabelText();

        mListener.redrawMeasureBaseView( true );
    }

    public Paint createLabelTextPaint() {
        Paint textPaint = new Paint();
        textPaint.setColor( MeasureConfig.MEASURE_LABEL_FONT_COLOR );
        textPaint.setTypeface( Typeface.DEFAULT );
        // LABEL_FONT_SIZE is in sp and is converted to pixels, so label text follows display
        // density and the user's font scale.
        textPaint.setTextSize( calculateFontScaledSizeInPixels( MeasureConfig.LABEL_FONT_SIZE ) );
        textPaint.setTextAlign( Paint.Align.LEFT );
        textPaint.setAntiAlias( true );
        return textPaint;
    }

    public float calculateFontScaledSizeInPixels(float desiredSizeInSP) {
        float fontSizePixels = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, desiredSizeInSP, mViewerActivity.getResources().getDisplayMetrics() );
        return fontSizePixels;
    }

    /**
     * Uses the tight text bounds plus 14 px of padding in each direction; for example, bounds of
     * 60×20 give a 74×34 label.
     */
    private RectF calculateLabelTextMeasuredSize(MeasureLabel measurelabel) {
        String str = measurelabel.getText();
        Rect measureBounds = new Rect();
        mLabelTextPaint.getTextBounds( str, 0, str.length(), measureBounds );
        RectF measuredSize = new RectF( 0, 0, measureBounds.width() + 14.0f, measureBounds.height() + 14.0f );
        return measuredSize;
    }

    private void updateLabelSize(MeasureLabel measureLabel) {
        RectF labelRect = calculateLabelTextMeasuredSize( measureLabel );
        measureLabel.setWidth( labelRect.width() );
        measureLabel.setHeight( labelRect.height() );
    }

    /**
     * The same value serves as list position and edge index, which is valid only when labels are
     * appended in order, as pointInsertionTo does.
     */
    private void addNewEdgeLengthLabel(int index) {
        mEdgeLengthLabels.add( index, new MeasureLabel( MeasureLabel.LabelType.EdgeLengthLabel, index ) );
    }

    private void updateEdgeLengthLabelTextAt(int index) {
        int unitType = getUnitType();
        MeasureLabel label = mEdgeLengthLabels.get( index );
        String labelText = ElemInfoFormatter.format( mDelegate.getEdgeLengthAt( index ), BXElemInfoType.Length, unitType );
        label.updateLabelText( labelText );
        updateLabelSize( label );
    }

    private void removeLastEdgeLengthLabel() {
        mEdgeLengthLabels.remove( mEdgeLengthLabels.size() - 1 );
    }

    private void addNewAngleLabel(int index) {
        // The label at list position index holds the angle at point index+1.
        mAngleLabels.add( index, new MeasureLabel( MeasureLabel.LabelType.AngleLabel, index + 1 ) );
    }

    /**
     * Takes a point index from 1 to n-2 and reads the label at index-1, the reverse of the mapping
     * in addNewAngleLabel.
     */
    private void updateAngleLabelTextAt(int index) {
        int unitType = getUnitType();
        MeasureLabel label = mAngleLabels.get( index - 1 );
        String labelText = ElemInfoFormatter.format( mDelegate.getAngleAt( index ), BXElemInfoType.Angle, unitType );
        label.updateLabelText( labelText );
        updateLabelSize( label );
    }

    private void removeLastAngleLabel() {
        mAngleLabels.remove( mAngleLabels.size() - 1 );
    }

    private void updateTotalLengthLabelText() {
        int unitType = getUnitType();
        // Prefixed with the summation sign to mark the sum of all edge lengths.
        String text = "\u2211: "
                + ElemInfoFormatter.format( mDelegate.getTotalLength(), BXElemInfoType.Length, unitType );
        mTotalLengthLabel.updateLabelText( text );
        updateLabelSize( mTotalLengthLabel );
    }

    private void updateAreaLabelText() {
        int unitType = getUnitType();
        String text = mViewerActivity.getResources().getString( R.string.measure_area_label_text_prefix ) + ": "
                + ElemInfoFormatter.format( mDelegate.getArea(), BXElemInfoType.Area, unitType );
        mAreaLabel.updateLabelText( text );
        updateLabelSize( mAreaLabel );
    }

    /**
     * Empties the label lists and resets the two summary labels; the lists then match the delegate
     * again only once it also has no points.
     */
    public void destroyLabels() {
        mEdgeLengthLabels.clear();
        mAngleLabels.clear();
        mTotalLengthLabel.reset();
        mAreaLabel.reset();
    }

    /**
     * Lays out every label. Points and edge centers are converted to screen space with y flipped
     * (viewHeight - y), for example y 300 in a 1000 px view becomes 700. MeasureLabelAligner
     * writes a center and rotation into each frame. Results are flipped back and rotations negated
     * because of the y flip. The area label goes at the representative point without the aligner.
     * Visibility is updated last.
     */
    public void setFrameAndVisibilityOfLabels() {
        final int nPoints = mDelegate.getNumberOfPoints();
        final int viewHeight = mCoordinateConverter.getMeasureViewHeight();

        ArrayList<float[]> pointLocations = new ArrayList<float[]>();
        ArrayList<Boolean> pointIsMoving = new ArrayList<Boolean>();
        for( int i = 0; i < nPoints; i++ ) {
            PointF p = mDelegate.modelHostViewCoordsOfPointAt( i );
            PointF pt = mCoordinateConverter.modelSpacePointToScreen( p );
            pointLocations.add( new float[] { pt.x, viewHeight - pt.y } );
            pointIsMoving.add( mDelegate.isPointMovingAt( i ) );
        }

        final float zoomScale = mDelegate.getZoomScale();
        final float magnifierSize;
        if( mDelegate.isMagnificationEnabled() ) {
            // Labels leave room for the magnifier, 44 units scaled by zoom, only when
            // magnification is on.
            magnifierSize = zoomScale * 44.0f;
        } else {
            magnifierSize = 0;
        }

        ArrayList<float[]> edgeCentersLocation = new ArrayList<float[]>();
        for( int i = 0; i < nPoints - 1; i++ ) {
            PointF c = mDelegate.modelHostViewCoordsOfEdgeCenterAt( i );
            PointF center = mCoordinateConverter.modelSpacePointToScreen( c );
            edgeCentersLocation.add( new float[] { center.x, viewHeight - center.y } );
        }

        ArrayList<MeasureLabelFrame> edgeLengthLabelFrames = new ArrayList<MeasureLabelFrame>();
        for( int i = 0; i < mEdgeLengthLabels.size(); i++ ) {
            MeasureLabel label = mEdgeLengthLabels.get( i );
            edgeLengthLabelFrames.add( new MeasureLabelFrame( label.getIndex(), label.getWidth(), label.getHeight() ) );
        }

        ArrayList<MeasureLabelFrame> angleLabelFrames = new ArrayList<MeasureLabelFrame>();
        for( int i = 0; i < mAngleLabels.size(); i++ ) {
            MeasureLabel label = mAngleLabels.get( i );
            angleLabelFrames.add( new MeasureLabelFrame( label.getIndex(), label.getWidth(), label.getHeight() ) );
        }

        int anchorIndex = getTotalLengthLabelAnchorIndex();
        MeasureLabelFrame totalLengthFrame = new MeasureLabelFrame( anchorIndex, mTotalLengthLabel.getWidth(), mTotalLengthLabel.getHeight() );

        int alignmentStyle = mDelegate.getLabelAlignmentStyle().ordinal();
        // 22.0f is passed as-is; the frames are matched back to labels by list position, so the
        // aligner is expected to keep their order.
        MeasureLabelAligner.AlignLengthAndAngleLabels( pointLocations, pointIsMoving, magnifierSize, edgeCentersLocation, 22.0f,
                edgeLengthLabelFrames, angleLabelFrames, totalLengthFrame, alignmentStyle );

        // Update label rotation and frame.
        for( int i = 0; i < edgeLengthLabelFrames.size(); i++ ) {
            MeasureLabelFrame labelFrame = edgeLengthLabelFrames.get( i );
            MeasureLabel label = mEdgeLengthLabels.get( i );
            float[] center = labelFrame.getCenter();
            // A null center leaves the label at its previous position; its rotation is still
            // updated.
            if( center != null ) {
                label.setCenter( new PointF( center[0], viewHeight - center[1] ) );
            }
            float rotation = labelFrame.getRotation();
            label.setRotation( -rotation );
        }
        for( int j = 0; j < angleLabelFrames.size(); j++ ) {
            MeasureLabelFrame labelFrame = angleLabelFrames.get( j );
            MeasureLabel label = mAngleLabels.get( j );
            float[] center = labelFrame.getCenter();
            if( center != null ) {
                label.setCenter( new PointF( center[0], viewHeight - center[1] ) );
            }
            float rotation = labelFrame.getRotation();
            label.setRotation( -rotation );
        }
        float[] totalLengthlabelCenter = totalLengthFrame.getCenter();
        if( totalLengthlabelCenter != null ) {
            mTotalLengthLabel.setCenter( new PointF( totalLengthlabelCenter[0], viewHeight - totalLengthlabelCenter[1] ) );
            mTotalLengthLabel.setRotation( 0 );
        }

        PointF p = mDelegate.modelHostViewCoordsOfRepresentativePoint();
        PointF c = mCoordinateConverter.modelSpacePointToScreen( p );
        // This label is placed from the converted point without the y flip, since it does not pass
        // through the aligner.
        mAreaLabel.setCenter( new PointF( c.x, c.y ) );
        mAreaLabel.setRotation( 0 );

        updateLabelVisibility();
    }

    /**
     * Front alignment or an empty line gives 0; otherwise the last point. For example, 4 points
     * aligned to the back give 3.
     */
    private int getTotalLengthLabelAnchorIndex() {
        int nPoints = mDelegate.getNumberOfPoints();
        return mTotalLengthAlignsToFrontEnd || nPoints == 0 ? 0 : nPoints - 1;
    }

    /**
     * First sets visibility from whether each label's edge center or point is in the frustum.
     * Total length and area appear only with at least 3 points, and area also needs a
     * non-collinear, uniplanar, non-self-intersecting shape whose representative point is visible.
     * Then each non-applicable point hides its adjacent edge labels, the angle labels at itself
     * and its neighbours, and both summary labels.
     */
    private void updateLabelVisibility() {
        int nPoints = mDelegate.getNumberOfPoints();

        for( int i = 0; i < mEdgeLengthLabels.size(); i++ ) {
            MeasureLabel label = mEdgeLengthLabels.get( i );
            boolean visible = mDelegate.isInFrustumEdgeCenterAt( label.getIndex() );
            label.setVisible( visible );
        }

        for( int i = 0; i < mAngleLabels.size(); i++ ) {
            MeasureLabel label = mAngleLabels.get( i );
            boolean visible = mDelegate.isInFrustumPointAt( label.getIndex() );
            label.setVisible( visible );
        }

        if( nPoints >= 3 ) {
            int anchorIndex = getTotalLengthLabelAnchorIndex();
            mTotalLengthLabel.setVisible( mDelegate.isInFrustumPointAt( anchorIndex ) );
            boolean isCollinear = mDelegate.isCollinear();
            boolean isUniplanar = mDelegate.isUniplanar();
            boolean isSelfIntersecting = mDelegate.isSelfIntersecting();
            boolean isVisible = mDelegate.isInFrustumRepresentativePoint();
            mAreaLabel.setVisible( !isCollinear && isUniplanar && !isSelfIntersecting && isVisible );
        } else {
            mTotalLengthLabel.setVisible( false );
            mAreaLabel.setVisible( false );
        }

        // Angle list position is point index minus 1, so the angles at i, i+1 and i-1 are entries
        // i-1, i and i-2. For example, with 4 points and point 2 invalid, edges 1 and 2 and angle
        // entries 1 and 0 are hidden; point 3 is last and has no angle.
        for( int i = 0; i < nPoints; i++ ) {
            if( !mDelegate.isPointApplicable( i ) ) {
                if( i + 1 < nPoints ) {
                    MeasureLabel edgeLengthLabel = mEdgeLengthLabels.get( i );
                    edgeLengthLabel.setVisible( false );
                }

                if( i > 0 ) {
                    MeasureLabel edgeLengthLabel = mEdgeLengthLabels.get( i - 1 );
                    edgeLengthLabel.setVisible( false );
                }

                if( i > 0 && i + 1 < nPoints ) {
                    MeasureLabel angleLabel = mAngleLabels.get( i - 1 );
                    angleLabel.setVisible( false );
                }

                if( i + 1 > 0 && i + 2 < nPoints ) {
                    MeasureLabel angleLabel = mAngleLabels.get( i );
                    angleLabel.setVisible( false );
                }

                if( 1 < i && i < nPoints ) {
                    MeasureLabel angleLabel = mAngleLabels.get( i - 2 );
                    angleLabel.setVisible( false );
                }

                mTotalLengthLabel.setVisible( false );
                mAreaLabel.setVisible( false );
            }
        }
    }

    /**
     * Returns the controller's own list object, so callers see later insertions and removals.
     */
    public ArrayList<MeasureLabel> getEdgeLengthLabels() {
        return mEdgeLengthLabels;
    }

    public ArrayList<MeasureLabel> getAngleLabels() {
        return mAngleLabels;
    }

    public MeasureLabel getTotalLengthLabel() {
        return mTotalLengthLabel;
    }

    public MeasureLabel getAreaLabel() {
        return mAreaLabel;
    }
}
