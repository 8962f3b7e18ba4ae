/*
 * Detects a tap by following one pointer from its down to its up, reporting the midpoint of the
 * start and lift positions. The first pointer that goes down while none is tracked becomes the
 * candidate, and any drift past the distance limit drops it. A cancel ends tracking with no click.
 * disabledPointerId is not consulted, and onTouch returns false on every path.
 */
package com.bellano.bimx.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.bellano.bimx.TouchInterceptorView;

public class ClickGestureRecognizer implements TouchInterceptorView.GestureRecognizer {
    private static final int INVALID_POINTER_ID = -1;

    public interface GestureListener {
        void handleClick(float x, float y);
    }

    /**
     * Squared distance limit, compared against dx * dx + dy * dy so no square root is needed,
     * which means a 20-pixel radius. A drift of dx 12, dy 16 gives 144 + 256 = 400 and still
     * counts as a click.
     */
    private static final float MAX_CLICK_DISTANCE2 = 400;

    /**
     * Id of the pointer that may still become a click, or INVALID_POINTER_ID when none is tracked.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private float mBeginTouchX = 0.0f;
    private float mBeginTouchY = 0.0f;

    private GestureListener mListener;

    public void setListener (GestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event, int disabledPointerId) {
        final float x;
        final float y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int pointerIndex = event.getActionIndex();
                int pointerId = event.getPointerId(pointerIndex);
                // Later fingers are ignored while one is tracked, so the start point belongs to
                // the first finger.
                if (mActivePointerId == INVALID_POINTER_ID) {
                    mActivePointerId = pointerId;
                    mBeginTouchX = event.getX(pointerIndex);
                    mBeginTouchY = event.getY(pointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == mActivePointerId) {
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);
                    float dx = x - mBeginTouchX;
                    float dy = y - mBeginTouchY;
                    if (dx * dx + dy * dy > MAX_CLICK_DISTANCE2) {
                        // Clearing the id means the later up no longer matches, so no click fires.
                        // A new down can then start a fresh candidate.
                        mActivePointerId = INVALID_POINTER_ID;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                final int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == mActivePointerId) {
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);

                    float dx = x - mBeginTouchX;
                    float dy = y - mBeginTouchY;
                    if (event.getActionMasked() != MotionEvent.ACTION_CANCEL
                            && dx * dx + dy * dy <= MAX_CLICK_DISTANCE2) {
                        // Down at (100, 100) and up at (110, 90) reports (105, 95). mListener must
                        // be set before this call, or it throws NullPointerException.
                        mListener.handleClick((x + mBeginTouchX) / 2.0f,
                                              (y + mBeginTouchY) / 2.0f);
                    }
                    view.invalidate();
                    mActivePointerId = INVALID_POINTER_ID;
                }
                break;
            }
        }

        return false;
    }
}
