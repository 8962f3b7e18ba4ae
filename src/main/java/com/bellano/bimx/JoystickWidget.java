/*
 * A touch joystick view: a press near the knob recentres the background ring on the finger, and
 * dragging moves the knob within a fixed radius of that point while normalised offsets go to a
 * JoystickCallback. On release, a worker thread animates the knob back to the drag centre, pauses,
 * then eases knob and ring back to the anchor (mInitX, mInitY), posting each frame to the UI
 * thread. moveToCorner runs a second worker that slides the knob to a bottom corner, fades in a
 * walk label and leaves the widget resting. A press from rest sets mAfterRest, so short drags only
 * move the knob. The anchor comes from view size, handedness and whether the device is a tablet,
 * and is recomputed on size, configuration and handedness changes.
 */
package com.bellano.bimx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.utils.UIUtils;

/**
 * Touches arrive through onTouch with the intercepting view passed as v, which is invalidated
 * after each handled event; returning true claims the event.
 */
public class JoystickWidget extends View implements TouchInterceptorView.GestureRecognizer {

    // const
    private static final int WALK_SIZE_PHONE = 28;

    /**
     * Order of calls: onJoystickTouch then onJoystickEvent(0, 0) on press, onJoystickEvent with
     * normalised offsets while dragging, and onJoystickEvent(0, 0) then onJoystickUp on release.
     */
    public interface JoystickCallback {
        public void onJoystickEvent(float x, float y);
        public void onJoystickTouch();
        public void onJoystickUp();

    }

    /**
     * The idle and pressed knob drawables always share bounds, because resetJoy sets both, so
     * switching the drawn state needs no bounds update.
     */
    private Drawable mCircle = null;
    private Drawable mBackCircle = null;
    private Drawable mCirclePressed = null;

    private JoystickCallback mCallback = null;

    /**
     * Largest knob offset from the drag centre, also used as the half-side of the
     * ACTION_POINTER_UP hit box.
     */
    int mCircleMaxMove;
    int mCircleWidth;
    int mCircleHeight;
    private int mBackCircleWidth;
    private int mBackCircleHeight;

    /**
     * Current knob centre in view coordinates; it changes only through resetJoy.
     */
    float mCircleX;
    float mCircleY;

    /**
     * Rest anchor of the knob and ring; -1 means not yet placed, and onDraw draws nothing until
     * then.
     */
    private int mInitX = -1;
    private int mInitY = -1;

    /**
     * Left edge of the walk label, and the measured width used to right-align it against the knob.
     */
    private float mJoystickWalkX;
    private float mJoystickWalkWidth;

    /**
     * Return animation run on its own thread: phase one moves the knob linearly from its position
     * to the drag centre, then it pauses 500 ms, then phase two eases knob and ring to the anchor.
     */
    private static class PositionToCenterRunnable implements Runnable
    {
        /**
         * Integer division sets the step counts: 160 / 20 gives 8 steps for phase one, and 250 /
         * 20 gives 12 steps (12.5 truncated) for phase two.
         */
        private final static int DURATION_1 = 160;
        private final static int DURATION_2 = 250;
        private final static int UPDATE_INTERVAL = 20;
        private JoystickWidget mWidget;

        /**
         * Start and target of the current phase; setPositions must be called before the thread
         * starts, and run replaces them with the anchor when phase two begins.
         */
        private float mCurrentX;
        private float mCurrentY;
        private float mDestX;
        private float mDestY;

        public PositionToCenterRunnable(JoystickWidget widget) {
            mWidget = widget;
        }

        /**
         * Set by invalidate or directly by moveToCorner; run clears it on entry, so only a
         * cancellation after the thread starts has effect.
         */
        private boolean mCancelled;

        /**
         * The loops check the flag before each step and after the pause, so the run ends within
         * about one frame.
         */
        public synchronized void invalidate() {
            mCancelled = true;
        }

        public void setPositions(float currentX, float currentY, float destX, float destY) {
            mCurrentX = currentX;
            mCurrentY = currentY;
            mDestX = destX;
            mDestY = destY;
        }

        @Override
        public void run() {
            mCancelled = false;

            float currentX = mCurrentX;
            float currentY = mCurrentY;

            // 160 / 20 is computed in int before widening, so this is exactly 8f.
            float iterationsF = DURATION_1 / UPDATE_INTERVAL;

            // Equal steps: after all 8 the knob sits exactly on the target, for example 80 px
            // covered in 10 px steps.
            float deltaX = (mDestX - mCurrentX) / iterationsF;
            float deltaY = (mDestY - mCurrentY) / iterationsF;

            final int iterations = (int)iterationsF;
            for(int i = 0; i < iterations; ++i) {

                // A break here still sleeps the full 500 ms pause before the check below returns.
                if(mCancelled) {
                    break;
                }

                currentX += deltaX;
                currentY += deltaY;

                final float fCx = currentX;
                final float fCy = currentY;

                ((Activity)mWidget.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWidget.resetJoy(fCx, fCy);
                    }});

                try {
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Holds the knob at the drag centre before it returns to the anchor.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A run cancelled in phase one or during the pause stops here, leaving the knob at its
            // last frame and the widget's handles untouched.
            if(mCancelled) {
                return;
            }

            mCurrentX = mDestX;
            mCurrentY = mDestY;

            // The anchor is read now, so an anchor that moved during phase one is still reached.
            mDestX = mWidget.mInitX;
            mDestY = mWidget.mInitY;

            currentX = mCurrentX;
            currentY = mCurrentY;

            final int iterations2input = DURATION_2 / UPDATE_INTERVAL;

            float iterations2 = DURATION_2 / UPDATE_INTERVAL;
            for(int i = 0; i < iterations2input; ++i) {

                if(mCancelled) {
                    return;
                }

                // delta runs 0, 1/12 … 11/12, and sin(delta·π/2) eases out: at i = 6 it is
                // sin(π/4) ≈ 0.707, so the knob covers about 71% of the way halfway through.
                double delta = i / iterations2;
                float sin = (float) Math.sin((float)(delta * Math.PI /2));
                final float fCx = currentX + (mDestX - mCurrentX) * sin ;
                final float fCy = currentY + (mDestY - mCurrentY) * sin;

                ((Activity)mWidget.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWidget.resetJoy(fCx, fCy);
                        mWidget.setBackgroundCircle((int)fCx, (int)fCy);
                    }});

                try {
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            ((Activity)mWidget.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The loop stops at sin(11/12·π/2) ≈ 0.991, so this last post lands knob and
                    // ring exactly on the anchor.
                    mWidget.resetJoy(mDestX, mDestY);
                    mWidget.setBackgroundCircle((int)mDestX, (int)mDestY);
                }});

            // Clears the widget's handles so onTouchDown sees no running reset; this happens only
            // when the run was not cancelled.
            mWidget.mResetThread = null;
            mWidget.mResetRunnable = null;
        }
    }

    private PositionToCenterRunnable mResetRunnable;
    private Thread mResetThread;

    /**
     * Animates the knob out into a screen corner while fading the background circle, then fades in
     * the walk label and, on phones, grows the knob, leaving the widget in the resting state unless a
     * touch cancelled the run.
     */
    private static class MoveToCornerRunnable implements Runnable {

        private final static int DURATION_2 = 180;

        private final static int UPDATE_INTERVAL = 20;

        private JoystickWidget mWidget;

        private float mCurrentX;
        private float mCurrentY;
        private float mDestX;
        private float mDestY;

        public MoveToCornerRunnable(JoystickWidget widget) {
            mWidget = widget;
        }

        public void setPositions(float currentX, float currentY, float destX, float destY) {
            mCurrentX = currentX;
            mCurrentY= currentY;
            mDestX  = destX;
            mDestY = destY;
        }

        /**
         * Set only by onTouchDown; each moveToCorner builds a fresh instance, so the flag starts
         * false.
         */
        private boolean mCancelled;

        @Override
        public void run() {

            // Hides the label and nearly hides the ring before the slide, and resets the knob
            // scale to normal size.
            mWidget.mWhitePaint.setAlpha(0);
            mWidget.mBackCircle.setAlpha(1);

            mWidget.mCircleScale = 1f;

            float currentX = mCurrentX;
            float currentY = mCurrentY;


            // Nine steps with delta = i / 9 reach at most 8/9, where sin ≈ 0.985, so the post
            // below lands the knob on the corner.
            for(int i = 0; i <= 8; ++i) {
                if(mCancelled) {
                    break;
                }

                float delta = i / 9f;

                double sinInput = delta * Math.PI /2;
                float sin = (float) Math.sin((float)sinInput);
                final float fCx = currentX + (mDestX - mCurrentX) * sin;
                final float fCy = currentY + (mDestY - mCurrentY) * sin;

                // The ring fades linearly: i = 0 gives 255, and i = 8 gives 255 − 226 = 29.
                int oppositeAlpha = 255 - (int) (delta * 255);

                mWidget.mBackCircle.setAlpha(oppositeAlpha);

                ((Activity)mWidget.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWidget.resetJoy(fCx, fCy);
                        mWidget.setBackgroundCircle((int)fCx, (int)fCy);
                    }});

                try {
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After a cancel the label fade is skipped and the widget does not become resting.
            if(mCancelled) {
                return;
            }

            ((Activity)mWidget.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWidget.resetJoy(mDestX, mDestY);
                    mWidget.setBackgroundCircle((int)mDestX, (int)mDestY);
                }
            });

            // While this flag is set, onDraw draws the pressed knob scaled by mCircleScale and the
            // label with mWhitePaint's current alpha.
            mWidget.mMovingToCorner = true;
            mWidget.mWhitePaint.setAlpha(0);

            // Ten 50 ms steps raise the label alpha from 25 to 250 and, on phones, the scale from
            // 1.1 to 2.0, which matches the 2x scale onDraw uses once resting.
            for(int i = 1; i <= 10; ++i) {
                if(mCancelled) {
                    break;
                }

                mWidget.mWhitePaint.setAlpha(i * 25);

                if(!UIUtils.isTablet(mWidget.getContext())) {
                    mWidget.mCircleScale = 1f + 0.1f * i;
                } else {
                    mWidget.mCircleScale = 1f;
                }

                ((Activity)mWidget.getContext()).runOnUiThread(mWidget.mInvalidateRunnable);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Clears the handles only if no later moveToCorner has replaced this runnable.
            if(mWidget.mMoveToCornerRunnable == this) {
                mWidget.mMoveToCornerThread = null;
                mWidget.mMoveToCornerRunnable = null;
            }
            // isResting is set only when no touch cancelled the run; a cancelling touch has
            // already cleared it in onTouchDown.
            mWidget.mMovingToCorner = false;
            if(!mCancelled) {
                mWidget.isResting = true;
            }
        }
    }

    private MoveToCornerRunnable mMoveToCornerRunnable;
    private Thread mMoveToCornerThread;

    private Rect mRect = new Rect();

    /**
     * -1 or INVALID_POINTER_ID means no pointer; set on an accepted ACTION_DOWN, and ACTION_MOVE
     * follows only this pointer.
     */
    private int mActivePointerId = -1;

    /**
     * True from an accepted press until release; it gates onTouchMove and onTouchUp and selects
     * the pressed drawable.
     */
    private boolean mDragStarted = false;
    /**
     * Drag centre: the press point, where the ring is recentred; offsets are measured from it and
     * the return animation passes through it.
     */
    private float mCurrentCenterX = 0f;
    private float mCurrentCenterY = 0f;

    /**
     * Paints the walk label in the application's icon typeface; its alpha is driven by the corner
     * animation.
     */
    private Paint mWhitePaint;

    private boolean mMovingToCorner;

    private float mWalkLabelGap;

    /**
     * Anchor distance from the side edge (tablets and landscape phones) and from the bottom edge.
     */
    private int mHorizontalPadding;
    private int mVerticalPadding;

    /**
     * Set when a press starts from rest; while it is set, drags within three times mCircleMaxMove
     * move the knob without joystick events.
     */
    private boolean mAfterRest;

    private boolean isResting;

    private float mCircleScale;

    /**
     * Must be set before a release from the resting state, since onTouchUp calls
     * mSurface.queueEvent.
     */
    private ES2ViewerSurface mSurface;

    /**
     * Posted from the corner thread so the redraw runs on the UI thread.
     */
    private Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * getBounds returns this same object on every call, so a caller holding it sees later updates.
     */
    private Rect mTempRect;

    /**
     * Mirrors the anchor, the resting corner and the label alignment.
     */
    private boolean mLeftHanded = false;

    public JoystickWidget(Context context) {
        super(context);
        init();
    }

    public JoystickWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JoystickWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setCallback(JoystickCallback callback) {
        mCallback = callback;
    }

    /**
     * Uses the current measured size, which is 0 before the first measure.
     */
    public void setLeftHanded(boolean lefthanded) {
        mLeftHanded = lefthanded;
        updatePositions(getMeasuredWidth(), getMeasuredHeight());
    }

    private void loadDimens() {
        // The int cast applies before doubling: a radius of 20.6 px becomes 20, giving a 40 px
        // diameter.
        mCircleWidth = mCircleHeight = (int)getContext().getResources().getDimension(R.dimen.joystick_circle_radius) * 2;
        mBackCircleHeight = mBackCircleWidth = (int)getContext().getResources().getDimension(R.dimen.joystick_bgcircle_radius) * 2;

        // For example, diameters of 40 and 120 px allow the knob 80 px of travel.
        mCircleMaxMove = mBackCircleWidth - mCircleWidth;

        mCircle = getContext().getResources().getDrawable(R.drawable.joystick_circle);
        mCircle.setBounds(0, 0, mCircleWidth, mCircleHeight);

        mCirclePressed = getContext().getResources().getDrawable(R.drawable.joystick_circle_pressed);
        mCirclePressed.setBounds(0, 0, mCircleWidth, mCircleHeight);

        mBackCircle = getContext().getResources().getDrawable(R.drawable.joystick_bg_circle);
        mBackCircle.setBounds(0, 0, mBackCircleWidth, mBackCircleHeight);

        mHorizontalPadding = (int)getContext().getResources().getDimension(R.dimen.joystick_widget_horizontal_padding);
        mVerticalPadding = (int)getContext().getResources().getDimension(R.dimen.joystick_widget_vertical_padding);
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());

        loadDimens();

        mWhitePaint = new Paint();
        mWhitePaint.setColor(0xffffffff);
        mWhitePaint.setStyle(Paint.Style.FILL);


        mWhitePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WALK_SIZE_PHONE, getResources().getDisplayMetrics()));
        mWhitePaint.setTypeface(BaseApplication.getInstance().getIcons());

        // Only the left-hand label is measured, and that width is used for both hands.
        mJoystickWalkWidth = mWhitePaint.measureText(getContext().getString(R.string.JOYSTICK_WALK_LEFT));

        // The gap between the label baseline and the knob centre.
        mWalkLabelGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    public void setSurface(ES2ViewerSurface surface) {
        mSurface = surface;
    }

    /**
     * The only setter of the knob position; it must run on the UI thread. For x = 100.7 and a 40
     * px knob, left is 100 − 20 = 80 and the bounds span 80 to 120.
     */
    private void resetJoy(float x, float y) {
        mCircleX = x;
        mCircleY = y;

        int left = ((int)x) - mCircleWidth / 2;
        int top = ((int)y) - mCircleHeight / 2;

        mCircle.setBounds(left, top, mCircleWidth + left, mCircleHeight + top);
        mCirclePressed.setBounds(left, top, mCircleWidth + left, mCircleHeight + top);

        invalidate();
    }

    private void resetJoy() {
        resetJoy(mInitX, mInitY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resetJoy();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The parent must be a RelativeLayout; addRule adds to the existing rules, and the size
        // recomputed here uses the old measured size until onSizeChanged runs.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        setLayoutParams(layoutParams);
        loadDimens();
        updatePositions(getMeasuredWidth(), getMeasuredHeight());
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Takes the ring centre; -1 on either axis means the anchor on that axis. For x = 300 and a
     * 120 px ring the left edge is 240.
     */
    private void setBackgroundCircle(int x, int y) {
        if(x == -1) {
            x = mInitX - mBackCircleWidth / 2;
        } else {
            x -= mBackCircleWidth / 2;
        }

        if(y == -1) {
            y = mInitY - mBackCircleHeight / 2;
        } else {
            y -= mBackCircleHeight / 2;
        }

        mBackCircle.setBounds(x, y, mBackCircleWidth + x, mBackCircleHeight + y);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updatePositions(w, h);
    }

    /**
     * Tablets and landscape phones place the anchor one padding from the side edge; portrait
     * phones use 2/5 or 3/5 of the width, so w = 1080 right-handed gives 648. The y is always one
     * padding above the bottom.
     */
    private void updatePositions(int w, int h) {
        if(UIUtils.isTablet(getContext())) {
            if(mLeftHanded) {
                mInitX = mHorizontalPadding;
            } else {
                mInitX = w - mHorizontalPadding;
            }
        } else {
            if(w < h) {
                if(mLeftHanded) {
                    mInitX = (int)(w * 2 / 5f);
                } else {
                    mInitX = (int)(w * 3 / 5f);
                }
            } else {
                if(mLeftHanded) {
                    mInitX = mHorizontalPadding;
                } else {
                    mInitX = w - mHorizontalPadding;
                }
            }
        }

        mInitY = h - mVerticalPadding;


        // A resting widget keeps the knob at the bottom corner, repositions the label and hides
        // the ring; otherwise knob and ring go to the new anchor.
        if(isResting) {
            if(mLeftHanded) {
                resetJoy(0, getMeasuredHeight());
            } else {
                resetJoy(getMeasuredWidth(), getMeasuredHeight());
            }

            updateJoystickWalkIconPosition();

            mBackCircle.setAlpha(0);
        } else {
            setBackgroundCircle(-1, -1);

            resetJoy();
        }
    }

    /**
     * Left-handed, the label starts at the knob centre; right-handed, it ends there, so the text
     * runs inward from the corner in both cases.
     */
    private void updateJoystickWalkIconPosition() {
        if(mLeftHanded) {
            mJoystickWalkX = mCircleX;
        } else {
            mJoystickWalkX = mCircleX - mJoystickWalkWidth;
        }
    }

    /**
     * Draws the ring, then one of four knob states: the corner phase scaled by mCircleScale,
     * resting or after-rest at 2x on phones, pressed while dragging, else idle. The label baseline
     * sits mWalkLabelGap above the knob centre.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(mInitX == -1) {
            // not placed yet
            return;
        }

        mBackCircle.draw(canvas);

        String text;
        if(mLeftHanded) {
            text = getContext().getString(R.string.JOYSTICK_WALK_LEFT);
        } else {
            text = getContext().getString(R.string.JOYSTICK_WALK_RIGHT);
        }

        if(mMovingToCorner) {
            float currentX = mCircleX;
            float currentY = mCircleY;

            Matrix before = canvas.getMatrix();
            Matrix after = new Matrix(before);

            getGlobalVisibleRect(mRect);

            // Translate, scale, translate back scales the knob about its own centre, so a 40 px
            // knob at scale 2 draws 80 px wide around the same point.
            after.postTranslate(-currentX, -currentY);
            after.postScale(mCircleScale, mCircleScale);
            after.postTranslate(currentX , currentY);

            canvas.setMatrix(after);
            mCirclePressed.draw(canvas);
            canvas.setMatrix(before);

            updateJoystickWalkIconPosition();
            canvas.drawText(text, mJoystickWalkX, mCircleY - mWalkLabelGap, mWhitePaint);

        }
        else if(isResting || mAfterRest) {

            float scale = 1f;

            if(!UIUtils.isTablet(getContext())) {
                scale = 2f;
            }

            getGlobalVisibleRect(mRect);

            float currentX = mCircleX;
            float currentY = mCircleY;

            Matrix before = canvas.getMatrix();
            Matrix after = new Matrix();

            after.postTranslate(-currentX, -currentY);
            after.postScale(scale, scale);
            after.postTranslate(currentX , currentY);

            canvas.setMatrix(after);

            mCirclePressed.draw(canvas);
            canvas.setMatrix(before);

            // Draws the label fully opaque and leaves the paint at 255.
            mWhitePaint.setAlpha(255);

            updateJoystickWalkIconPosition();
            canvas.drawText(text, mJoystickWalkX, mCircleY - mWalkLabelGap, mWhitePaint);
        } else if (mDragStarted) {
            mCirclePressed.draw(canvas);
        } else {
            mCircle.draw(canvas);
        }
    }

    public int getActivePointerId() {
        return mActivePointerId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event, int pointerId) {

        final int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The passed pointerId is replaced by the id of the pointer that went down.
                final int pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);

                // Remember where we started (for dragging)
                if (Math.abs(mCircleX - x) <= mBackCircleWidth / 1.5f
                        && Math.abs(mCircleY - y) <= mBackCircleHeight / 1.5f) {
                    mActivePointerId = pointerId;
                    onTouchDown(x, y);
                    return true;
                }
            } break;

            case MotionEvent.ACTION_POINTER_UP: {
                // a secondary pointer lifted over the joystick sends it back to its initial position
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // Hit box is a square of half-side mCircleMaxMove around the knob; onTouchUp
                // ignores its coordinates, and mActivePointerId is left as is.
                if (x >= mCircleX - mCircleMaxMove && x <= mCircleX + mCircleMaxMove
                        && y >= mCircleY - mCircleMaxMove && y <= mCircleY + mCircleMaxMove) {
                    onTouchUp(mInitX, mInitY);
                    v.invalidate();
                    return true;
                }
            } break;

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex != -1) {
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);
                    onTouchMove(x, y);
                    v.invalidate();
                    return true;
                }
            } break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // For ACTION_UP and ACTION_CANCEL the pointer index bits are zero, so this is
                // index 0.
                final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointId = event.getPointerId(pointerIndex);
                if (pointId == mActivePointerId) {
                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);
                    onTouchUp(x, y);
                    v.invalidate();
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    return true;
                }
            } break;
        }


        return false;
    }

    private void onTouchDown(float x, float y) {

        // Repeats the hit test, but only while no drag is active.
        if(Math.abs(mCircleX - x) > mBackCircleWidth / 1.5f && !mDragStarted) {
            return;
        }

        if(Math.abs(mCircleY - y) > mBackCircleHeight / 1.5f && !mDragStarted) {
            return;
        }

        // A new press stops any return animation or corner slide so it cannot overwrite the knob
        // the user now holds.
        Thread resetThread = mResetThread;
        PositionToCenterRunnable resetRunnable = mResetRunnable;
        if(resetThread != null && resetThread.isAlive() && resetRunnable != null) {
            resetRunnable.invalidate();

            mResetThread = null;
        }

        MoveToCornerRunnable cornerRunnable = mMoveToCornerRunnable;
        if(cornerRunnable != null) {
            cornerRunnable.mCancelled = true;
        }

        // From rest, the ring keeps its hidden alpha and the after-rest mode starts; otherwise the
        // ring is shown fully.
        if(isResting) {
            mAfterRest = true;
        } else {
            mBackCircle.setAlpha(255);
        }

        isResting = false;

        mDragStarted = true;

        // The ring recentres on the press point, so offsets are measured from where the finger
        // landed, not from the anchor.
        setBackgroundCircle((int)x, (int)y);

        resetJoy(x, y);

        mCurrentCenterX = x;
        mCurrentCenterY = y;

        if(mCallback != null) {
            mCallback.onJoystickTouch();
            mCallback.onJoystickEvent(0f, 0f);
        }
    }

    private void onTouchUp(float x, float y) {

        // Releases are ignored unless a drag is active, so a second release does nothing.
        if(!mDragStarted) {
            return;
        }

        mDragStarted = false;

        if(mAfterRest) {
            mAfterRest = false;

            mBackCircle.setAlpha(255);
        }

        // Only a release while the widget is resting turns fly mode off, queued through mSurface.
        if(isResting) {
            isResting = false;

            mSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Camera.setFlyMode(false);
                }
            });
        }

        // Cancels an earlier return run before starting one that goes from the knob to the drag
        // centre, then to the anchor.
        if(mResetRunnable != null) {
            mResetRunnable.invalidate();
        }

        mResetRunnable = new PositionToCenterRunnable(this);
        mResetThread = new Thread(mResetRunnable, "mResetThread-2");
        mResetRunnable.setPositions(mCircleX, mCircleY, mCurrentCenterX, mCurrentCenterY);

        mResetThread.start();

        if(mCallback != null) {
            mCallback.onJoystickEvent(0f, 0f);
            mCallback.onJoystickUp();
        }

        invalidate();
    }

    /**
     * Clamps the knob to mCircleMaxMove from the drag centre but reports unclamped offsets: with
     * an 80 px limit, centre (300, 500) and finger (460, 500), the knob goes to (380, 500) and
     * normX is 2.0, then 1.92 after the dead zone.
     */
    private void onTouchMove(float x, float y) {

        if(!mDragStarted) {
            return;
        }

        float distance = (float) Math.sqrt((x - mCurrentCenterX) * (x - mCurrentCenterX)
                + (y - mCurrentCenterY) * (y - mCurrentCenterY));

        float maxDistance = mCircleMaxMove;

        if(mAfterRest) {
            // all move at this distances are steers, no walks
            if(distance > maxDistance * 3) {
                // Beyond three times the limit, for example 240 px, the press becomes a normal
                // drag centred on the finger with the ring shown; inside it, the knob follows the
                // finger unclamped and only the label moves.
                mAfterRest = false;

                mCurrentCenterX = x;
                mCurrentCenterY = y;

                resetJoy(x, y);

                setBackgroundCircle((int)x, (int)y);

                mBackCircle.setAlpha(255);
            } else {
                resetJoy(x, y);

                updateJoystickWalkIconPosition();
                return;
            }
        }


        // Recomputed because the drag centre may have just moved.
        distance = (float) Math.sqrt((x - mCurrentCenterX) * (x - mCurrentCenterX)
                + (y - mCurrentCenterY) * (y - mCurrentCenterY));

        float joyX = x;
        float joyY = y;

        if (distance > maxDistance) {
            float newDistance = maxDistance / distance;
            joyX = mCurrentCenterX + (x - mCurrentCenterX) * newDistance;
            joyY = mCurrentCenterY + (y - mCurrentCenterY) * newDistance;
        }

        resetJoy(joyX, joyY);

        float normX = (x - mCurrentCenterX) / maxDistance;
        float normY = (y - mCurrentCenterY) / maxDistance;

        // dead zone around zero on the horizontal axis
        if (normX < 0f) {
            // Shifts values 0.08 toward zero: 0.05 becomes 0 and 0.5 becomes 0.42; normY is not
            // changed.
            normX = Math.min(normX + 0.08f, 0f);
        } else {
            normX = Math.max(normX - 0.08f, 0f);
        }

        if (mCallback != null) {
            mCallback.onJoystickEvent(normX, normY);
        }
    }

    /**
     * Starts a return run from the knob to the drag centre and then the anchor, and leaves the
     * resting state.
     */
    public void moveToDefaultPosition() {
        isResting = false;
        mResetRunnable = new PositionToCenterRunnable(this);
        mResetThread = new Thread(mResetRunnable, "mResetThread");
        mResetRunnable.setPositions(mCircleX, mCircleY, mCurrentCenterX, mCurrentCenterY);
        mResetThread.start();
    }

    /**
     * Cancels a return run by its flag and targets the bottom-left or bottom-right corner of the
     * measured view.
     */
    public void moveToCorner() {
        mMoveToCornerRunnable = new MoveToCornerRunnable(this);
        mMoveToCornerThread = new Thread(mMoveToCornerRunnable, "mMoveToCornerThread");

        PositionToCenterRunnable resetRunnable = mResetRunnable;
        if(resetRunnable != null) {
            resetRunnable.mCancelled = true;
        }

        if(mLeftHanded) {
            mMoveToCornerRunnable.setPositions(mCircleX, mCircleY, 0, getMeasuredHeight());
        } else {
            mMoveToCornerRunnable.setPositions(mCircleX, mCircleY, getMeasuredWidth(), getMeasuredHeight());
        }

        mMoveToCornerThread.start();
    }

    /**
     * A ring-sized square centred on the anchor, not on where the ring currently is.
     */
    public Rect getBounds() {
        if(mTempRect == null) {
            mTempRect = new Rect();
        }

        mTempRect.left = mInitX - mBackCircleWidth / 2;
        mTempRect.top = mInitY - mBackCircleHeight / 2;
        mTempRect.right = mInitX + mBackCircleWidth / 2;
        mTempRect.bottom = mInitY + mBackCircleHeight / 2;

        return mTempRect;
    }
}
