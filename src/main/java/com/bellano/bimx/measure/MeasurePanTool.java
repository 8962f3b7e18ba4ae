/*
 * Moves a draggable handle with a magnifier glass above it, used to pick points while measuring.
 * The handle's touch listener turns raw drags into a clamped handle center, moves the glass by the
 * fixed offset mGlassOffset, and stores the glass center in model space through the controller's
 * coordinate converter, telling the controller when a pan starts, moves and ends. The stored model
 * point is what persists: displayGlassCenterAt and onMeasureViewInvalidated convert it back to
 * screen coordinates to place the handle. setGlassView must be called before the glass takes part;
 * until then glass methods return early or skip it. On API 16 and later, each repositioning ends
 * by calling updateGlassView, which pans and zooms the glass tiling view to show the magnified
 * content.
 */
package com.bellano.bimx.measure;

import android.graphics.PointF;
import android.os.Build;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;

public class MeasurePanTool {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "MeasurePanTool";

    /**
     * Scale the glass starts from when it is shown with animation, and shrinks to when it is
     * dismissed with animation.
     */
    private static final float GLASS_SIZE_MINIMIZED = 0.5f;
    private static final int FALL_IN_ANIMATION_DURATION_IN_MS = 500;
    private static final int MAGNIFIER_FADE_IN_ANIMATION_DURATION_IN_MS = 200;
    private static final int MAGNIFIER_DISMISS_ANIMATION_DURATION_IN_MS = 200;
    private static final int MAGNIFIER_POSITION_SHIFT_ANIMATION_DURATION_IN_MS = 400;
    private static final int GLASS_DISPLAY_ANIMATION_DURATION_IN_MS = 300;
    private static final int GLASS_DISMISS_ANIMATION_DURATION_IN_MS = 300;

    private RelativeLayout mParentLayout;
    private ImageView mMeasurePanToolHandle;
    private View mMeasurePanToolGlass; // Displays the contents of the magnifier.
    /**
     * Screen-space vector from the handle center to the glass center, fixed in the constructor: x
     * is 0 and y is negative, so the glass sits above the handle.
     */
    private PointF mGlassOffset;
    /**
     * Reassigned to a new point rather than mutated by this class, so a reference returned earlier
     * by getGlassCenter keeps its old value.
     */
    private PointF mGlassCenterInModelSpace = new PointF();
    /**
     * When false, displayGlassAnimated and updateGlassView return without doing anything, but the
     * handle still moves and tracks the model point.
     */
    private boolean mIsMagnificationEnabled;

    private MeasureController mMeasureController;
    private MeasureCoordinateConverter mCoordinateConverter;

    /**
     * These four values are captured on ACTION_DOWN; each ACTION_MOVE adds the raw finger delta
     * since then to the view's start position.
     */
    private int mHandleTouch_DragStartTouchX;
    private int mHandleTouch_DragStartTouchY;
    private float mHandleTouch_ViewStartPosX;
    private float mHandleTouch_ViewStartPosY;



    public MeasurePanTool(RelativeLayout parentLayout, ImageView handle,
                          MeasureController controller, boolean isMagnificationEnabled) {
        mParentLayout = parentLayout;
        mMeasureController = controller;
        mCoordinateConverter = controller.getCoordinateConverter();

        mIsMagnificationEnabled = isMagnificationEnabled;

        mMeasurePanToolHandle = handle;
        // Because the glass is null here, the setGlassVisible call below has no effect on it.
        mMeasurePanToolGlass = null; // Must be set by setGlassView
        setHandleVisible(false);
        setGlassVisible(false);

        float glassSize = getGlassSize();
        float handleSize = getHandleSize();
        // Worked example: with a 60 px handle and a 120 px glass, y = -((30 / 0.75) + 60) = -(40 +
        // 60) = -100, so the glass center sits 100 px above the handle center.
        mGlassOffset = new PointF(0, -((handleSize / 2) / 0.75f + (glassSize / 2)));

        mMeasurePanToolHandle.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Drag events are ignored; the handle is moved via the touch listener.
                return false;
            }
        });

        mMeasurePanToolHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the handle itself moves; coordinates
                // relative to the view would shift under the finger as it moves.
                int touchX = (int) event.getRawX();
                int touchY = (int) event.getRawY();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Reset on ACTION_UP so the parent can intercept touches again.
                        mMeasurePanToolHandle.getParent().requestDisallowInterceptTouchEvent(true); // Without this, the pan tool would not get all the touch events!
                        mHandleTouch_ViewStartPosX = v.getX();
                        mHandleTouch_ViewStartPosY = v.getY();
                        mHandleTouch_DragStartTouchX = touchX;
                        mHandleTouch_DragStartTouchY = touchY;
                        ((ViewerActivity) mParentLayout.getContext()).removeMeasurePopup();
                        mMeasureController.onMagnifierPanStarted();
                        break;

                    case MotionEvent.ACTION_UP:
                        mMeasurePanToolHandle.getParent().requestDisallowInterceptTouchEvent(false);
                        mMeasureController.onMagnifierPanEnded();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float handleHalfWidth = mMeasurePanToolHandle.getWidth() * 0.5f;
                        float handleHalfHeight = mMeasurePanToolHandle.getHeight() * 0.5f;

                        // The clamp lets the handle's top-left go at most half its size outside
                        // the parent, which keeps its center inside the parent; with a parent 1000
                        // px wide and a handle 80 px wide, xPos is held to the range -40 to 960,
                        // so the center stays between 0 and 1000.
                        float xPos = mHandleTouch_ViewStartPosX + (touchX - mHandleTouch_DragStartTouchX);
                        if (xPos < -handleHalfWidth) {
                            xPos = -handleHalfWidth;
                        } else if (xPos > (mParentLayout.getWidth() - handleHalfWidth)) {
                            xPos = mParentLayout.getWidth() - handleHalfWidth;
                        }

                        float yPos = mHandleTouch_ViewStartPosY + (touchY - mHandleTouch_DragStartTouchY);
                        if (yPos < -handleHalfHeight) {
                            yPos = -handleHalfHeight;
                        } else if (yPos > (mParentLayout.getHeight() - handleHalfHeight)) {
                            yPos = mParentLayout.getHeight() - handleHalfHeight;
                        }

                        // The clamped center drives both the on-screen move and the new
                        // model-space glass center, so the two stay consistent.
                        float newHandleCenterX = xPos + mMeasurePanToolHandle.getWidth() / 2.0f;
                        float newHandleCenterY = yPos + mMeasurePanToolHandle.getHeight() / 2.0f;
                        moveHandleCenterTo(newHandleCenterX, newHandleCenterY);
                        updateGlassCenterCoordinatesFromHandlePosition(newHandleCenterX, newHandleCenterY);

                        mMeasureController.onMagnifierMoved();
                        break;
                }

                // Returning true consumes every event of the gesture, so the handle keeps
                // receiving moves until the finger lifts.
                return true;
            }
        });

        mMeasurePanToolHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally empty; the handle reacts to touches instead (see the touch listener).
            }
        });
    }

    /**
     * Resource dimension, returned in pixels for the current display.
     */
    public float getHandleSize() {
        return mParentLayout.getResources().getDimension(R.dimen.measure_pan_tool_handle_size);
    }

    public float getGlassSize() {
        return mParentLayout.getResources().getDimension(R.dimen.measure_pan_tool_glass_size);
    }

    public void setGlassView(View measurePanToolGlass) {
        mMeasurePanToolGlass = measurePanToolGlass;
    }

    /**
     * Returns the internal point itself, so callers must not change it.
     */
    public PointF getGlassOffset() {
        return mGlassOffset;
    }

    public PointF getGlassCenter() {
        return mGlassCenterInModelSpace;
    }

    public void setVisible(boolean visible) {
        setHandleVisible(visible);
        setGlassVisible(visible);
    }

    private void setHandleVisible(boolean visible) {
        mMeasurePanToolHandle.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isHandleVisible() {
        return mMeasurePanToolHandle.getVisibility() == View.VISIBLE;
    }

    private void setGlassVisible(boolean visible) {
        if (mMeasurePanToolGlass != null) {
            mMeasurePanToolGlass.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private boolean isGlassVisible() {
        return (mMeasurePanToolGlass != null && mMeasurePanToolGlass.getVisibility() == View.VISIBLE);
    }

    public void dismissMagnifierAnimated(boolean animated) {
        // On the immediate path only the handle is hidden and the glass is left as it is; the
        // animated path hides both at the end. withEndAction needs API 16.
        if (!isHandleVisible() || Build.VERSION.SDK_INT < 16 || !animated) {
            setHandleVisible(false);
            return;
        }

        mMeasurePanToolHandle.animate()
            .alpha(0.0f)
            .setInterpolator(new AccelerateInterpolator())
            .setDuration(MAGNIFIER_DISMISS_ANIMATION_DURATION_IN_MS)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    setHandleVisible(false);
                    setGlassVisible(false);
                    mMeasurePanToolHandle.setAlpha(1.0f); // Otherwise if we set the invisible pan control visible,
                                                          // after dismissing, it will stay at alpha=0
                }
            })
            .start();
    }

    public void displayGlassAnimated(final boolean animated) {
        if (mMeasurePanToolGlass == null) {
            return;
        }

        if (!mIsMagnificationEnabled) {
            return;
        }

        // An already visible glass, or an immediate request, is simply shown without changing its
        // scale.
        if (isGlassVisible() || !animated) {
            setGlassVisible(true);

        } else {
            // Scale is set before the glass becomes visible, so its first visible frame is already
            // at half size and it then grows to full size.
            mMeasurePanToolGlass.setScaleX(GLASS_SIZE_MINIMIZED);
            mMeasurePanToolGlass.setScaleY(GLASS_SIZE_MINIMIZED);

            setGlassVisible(true);

            if (Build.VERSION.SDK_INT >= 16) {
                mMeasurePanToolGlass.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(GLASS_DISPLAY_ANIMATION_DURATION_IN_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mMeasurePanToolGlass.setScaleX(1);
                            mMeasurePanToolGlass.setScaleY(1);
                        }
                    })
                    .start();

            } else {
                setGlassVisible(true);
            }
        }
    }

    /**
     * afterCompletion runs exactly once on every path, except when no glass is set, where it is
     * not run at all.
     */
    public void dismissGlassAnimated(boolean animated, final Runnable afterCompletion) {
        if (mMeasurePanToolGlass == null) {
            return;
        }

        if (!isGlassVisible() || !animated) {
            setGlassVisible(false);

            if (afterCompletion != null) {
                afterCompletion.run();
            }

        } else if (Build.VERSION.SDK_INT >= 16) {
            mMeasurePanToolGlass.animate().scaleX(GLASS_SIZE_MINIMIZED).scaleY(GLASS_SIZE_MINIMIZED)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(GLASS_DISMISS_ANIMATION_DURATION_IN_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setGlassVisible(false);
                        // Full scale is restored after hiding so that a later immediate display
                        // shows the glass at normal size.
                        mMeasurePanToolGlass.setScaleX(1);
                        mMeasurePanToolGlass.setScaleY(1);

                        if (afterCompletion != null) {
                            afterCompletion.run();
                        }
                    }
            })
            .start();

        } else {
            setGlassVisible(false);

            if (afterCompletion != null) {
                afterCompletion.run();
            }
        }
    }

    /**
     * Stores the model point, converts it to screen space and subtracts mGlassOffset to get the
     * handle center; for example, a glass center at (500, 300) on screen with offset (0, -100)
     * puts the handle center at (500, 400). A visible handle slides there, a hidden one is placed
     * and fades in, and without animation it is placed directly and the glass is never displayed.
     */
    public void displayGlassCenterAt(float xInModelSpace, float yInModelSpace, boolean animated, boolean displayGlassAfterCompletion) {
        mGlassCenterInModelSpace = new PointF(xInModelSpace, yInModelSpace);

        PointF glassCenterOnScreen = mCoordinateConverter.modelSpacePointToScreen(mGlassCenterInModelSpace);
        final float newGlassX = glassCenterOnScreen.x - mGlassOffset.x;
        final float newGlassY = glassCenterOnScreen.y - mGlassOffset.y;

        final boolean isVisible = isHandleVisible();
        if (animated && isVisible) {
            // newGlassX and newGlassY hold the handle center, so half the handle size is
            // subtracted to get its top-left.
            float newHandleX = (newGlassX - mMeasurePanToolHandle.getWidth() / 2.0f);
            float newHandleY = (newGlassY - mMeasurePanToolHandle.getHeight() / 2.0f);
            if (Build.VERSION.SDK_INT >= 16) {
                mMeasurePanToolHandle.animate().x(newHandleX).y(newHandleY)
                    .setDuration(MAGNIFIER_POSITION_SHIFT_ANIMATION_DURATION_IN_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (displayGlassAfterCompletion) {
                                // The glass appears only after the handle has arrived, so it does
                                // not pop up at the old position.
                                displayGlassAnimated(animated);
                            }
                        }
                    })
                    .start();

            } else {
                setHandleVisible(true);
            }

        } else if (animated && !isVisible) {
            moveHandleCenterTo(newGlassX, newGlassY);

            if (Build.VERSION.SDK_INT >= 16) {
                // The handle is placed while fully transparent before being made visible, so it
                // fades in at its new spot instead of flashing at its old one.
                mMeasurePanToolHandle.setAlpha(0.0f);
                setHandleVisible(true);

                mMeasurePanToolHandle.animate().alpha(1.0f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(MAGNIFIER_FADE_IN_ANIMATION_DURATION_IN_MS)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mMeasurePanToolHandle.setAlpha(1.0f);
                            if (displayGlassAfterCompletion) {
                                displayGlassAnimated(animated);
                            }
                        }
                    })
                    .start();

            } else {
                setHandleVisible(true);
            }

        } else { // !animated
            moveHandleCenterTo(newGlassX, newGlassY);
            setHandleVisible(true);
        }

    }

    public void fallInAnimation() {
        // The current Y is read first because the next line moves the handle above the parent's
        // top edge.
        float yRestPosition = mMeasurePanToolHandle.getY();

        // Zero-duration animation snaps the handle to just above the top edge; the following
        // animation then moves translationY to the recorded Y with an overshoot over 500 ms.
        mMeasurePanToolHandle.animate().y(-mMeasurePanToolHandle.getHeight()).setDuration(0).start();
        mMeasurePanToolHandle.animate().translationY(yRestPosition)
            .setInterpolator(new OvershootInterpolator())
            .setDuration(FALL_IN_ANIMATION_DURATION_IN_MS)
            .start();
    }

    /**
     * Positions use zero-duration property animations instead of direct setters. The glass
     * top-left is the handle center plus mGlassOffset minus half the glass size, and the glass is
     * moved only on API 16 and later.
     */
    private void moveHandleCenterTo(float xInScreenCoordinates, float yInScreenCoordinates) {
        float handleX = (xInScreenCoordinates - mMeasurePanToolHandle.getWidth() / 2.0f);
        float handleY = (yInScreenCoordinates - mMeasurePanToolHandle.getHeight() / 2.0f);
        mMeasurePanToolHandle.animate().x(handleX).y(handleY).setDuration(0).start();

        if (mMeasurePanToolGlass != null) {
            float glassX = (xInScreenCoordinates + mGlassOffset.x - mMeasurePanToolGlass.getWidth() / 2.0f);
            float glassY = (yInScreenCoordinates + mGlassOffset.y - mMeasurePanToolGlass.getHeight() / 2.0f);

            if (Build.VERSION.SDK_INT >= 16) {
                mMeasurePanToolGlass.animate().x(glassX).y(glassY).setDuration(0)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the new glass position has been applied, so the content
                            // is computed for the moved glass.
                            updateGlassView();
                        }
                    })
                    .start();
            }
        }
    }

    /**
     * Recomputes the screen position from the stored model-space center, so the handle and glass
     * follow the same model point after the view's screen mapping changes.
     */
    public void onMeasureViewInvalidated() {
        PointF glassCenterOnScreen = mCoordinateConverter.modelSpacePointToScreen(
                new PointF(mGlassCenterInModelSpace.x, mGlassCenterInModelSpace.y));
        moveHandleCenterTo(glassCenterOnScreen.x - mGlassOffset.x, glassCenterOnScreen.y - mGlassOffset.y);
    }

    /**
     * Reverses the mapping in displayGlassCenterAt: handle center plus mGlassOffset gives the
     * glass center on screen, which is then stored in model space.
     */
    private void updateGlassCenterCoordinatesFromHandlePosition(float newCenterX, float newCenterY) {
        PointF newGlassCenterOnScreen = new PointF(
                newCenterX + mGlassOffset.x,
                newCenterY + mGlassOffset.y);
        mGlassCenterInModelSpace = mCoordinateConverter.screenPointToModelSpace(newGlassCenterOnScreen);
    }

    // Pans and zooms the glass tiling view so that it shows the main view's content
    // around the glass center, magnified twice the main view's scale.
    private void updateGlassView() {
        if (mMeasurePanToolGlass == null || !mIsMagnificationEnabled) {
            return;
        }

        ViewerActivity viewer = (ViewerActivity) mParentLayout.getContext();
        GSViewPager pager = viewer.getViewer2D().getPager();
        if (pager == null) {
            return;
        }

        // Both the main tiling view and the glass tiling view are looked up for the page currently
        // shown in the pager.
        GSTilingView mainView =  pager.findTilingView(pager.getCurrentItem());
        GSTilingView measureGlass = pager.findMeasureGlassTilingView(pager.getCurrentItem());
        if (mainView == null || measureGlass == null) {
            return;
        }

        float mainViewPanOffsetX = mainView.getGlobalOffsetX();
        float mainViewPanOffsetY = mainView.getGlobalOffsetY();
        float mainViewZoomScale = mainView.getScale();

        PointF center = mCoordinateConverter.modelSpacePointToScreen(mGlassCenterInModelSpace);

        // Glass top-left on screen plus half the inner tiling view's measured size, which is the
        // screen point the inner view's center covers.
        float currentCenterX = center.x - mMeasurePanToolGlass.getWidth() / 2.0f + measureGlass.getMeasuredWidth() / 2.0f;
        float currentCenterY = center.y - mMeasurePanToolGlass.getHeight() / 2.0f + measureGlass.getMeasuredHeight() / 2.0f;

        // Screen distance from the main view's pan offset to that point, divided by the main scale
        // to express it in content units.
        float offsetX = (mainViewPanOffsetX - currentCenterX) / mainViewZoomScale;
        float gTHalfX = measureGlass.getMeasuredWidth() / 2.0f;
        // Adds half the glass width in content units at the magnified scale; for example, pan
        // offset 0, point at 400, scale 2, ratio 2 and a 200 px glass view give offsetX = -200,
        // then -200 + 100 / 4 = -175, so the pan x passed below is 175.
        float gTPanTHalfX = offsetX + gTHalfX / (MeasureConfig.GLASS_MAGNIFICATION_RATIO * mainViewZoomScale);

        float offsetY = (mainViewPanOffsetY - currentCenterY) / mainViewZoomScale;
        float gTHalfY = measureGlass.getMeasuredHeight() / 2.0f;
        float gTPanTHalfY = offsetY + gTHalfY / (MeasureConfig.GLASS_MAGNIFICATION_RATIO * mainViewZoomScale);


        float[] viewpan = {
                -gTPanTHalfX,
                -gTPanTHalfY,
                0,
                0
        };
        // The glass zoom is the main view's scale multiplied by the magnification ratio, which
        // matches the scale used in the division above.
        measureGlass.setZoomRect(viewpan, mainViewZoomScale * MeasureConfig.GLASS_MAGNIFICATION_RATIO);
    }

    /**
     * Damped cosine easing: 1 - e^(-t / amplitude) * cos(frequency * t); an input of 0 gives -1 *
     * 1 * 1 + 1 = 0.
     */
    private class CustomBounceInterpolator implements Interpolator {
        private float mAmplitude;
        private float mFrequency;

        public CustomBounceInterpolator(float amplitude, float frequency) {
            this.mAmplitude = amplitude;
            this.mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float input) {
            return (float) (-1 * Math.pow(Math.E, -input/ mAmplitude) * Math.cos(mFrequency * input) + 1);
        }
    }

}
