/*
 * Tracks one pointer as a single-finger pan. A down begins the pan when it is the only finger, or
 * when it is one of two and the other finger is the disabled one. Any other down during a pan ends
 * it. Moves of the tracked pointer report its position and the change since the previous report,
 * and its up or cancel ends the pan. Velocities are always passed as 0, and onTouch returns false
 * on every path.
 */
package com.bellano.bimx.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.bellano.bimx.TouchInterceptorView;

public class PanGestureRecognizer implements TouchInterceptorView.GestureRecognizer {

    private static final int INVALID_POINTER_ID = -1;

    public interface GestureListener {
        void onPanBegin(float localeX, float localY);
        void onPan(float localeX, float localY, float deltaX, float deltaY, float velocityX, float velocityY);
        void onPanEnd(float localeX, float localY, float deltaX, float deltaY, float velocityX, float velocityY);
    }


    /**
     * Id of the panning pointer, or INVALID_POINTER_ID when no pan is in progress.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Position sent with the previous callback; each delta is measured from it.
     */
    private float mLastTouchX = 0.0f;
    private float mLastTouchY = 0.0f;

    private GestureListener mListener;

    public void setListener (GestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event, int disabledPointerId) {
        final float x;
        final float y;
        int pointerIndex;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerIndexAction = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndexAction);
                final int numOfTouches = event.getPointerCount();
                // Suppose pointer 0 is disabled and pointer 1 joins it: the count is 2 and the pan
                // begins on pointer 1. With nothing disabled, a second finger makes the count 2
                // and falls to the end branch below.
                if (((disabledPointerId >= 0) && (pointerId != disabledPointerId) && (numOfTouches == 2)) ||
                    ((disabledPointerId < 0) && (numOfTouches == 1))) {
                    x = event.getX(pointerIndexAction);
                    y = event.getY(pointerIndexAction);
                    // A pan already in progress keeps its pointer and its start point.
                    if (mActivePointerId == INVALID_POINTER_ID) {
                        mActivePointerId = pointerId;
                        mListener.onPanBegin(x, y);
                        mLastTouchX = x;
                        mLastTouchY = y;
                    }
                } else if (mActivePointerId != INVALID_POINTER_ID) {
                    // The pan ends where the tracked pointer is, not at the new finger.
                    pointerIndex = event.findPointerIndex(mActivePointerId);
                    x = event.getX(pointerIndex);
                    y = event.getY(pointerIndex);
                    mListener.onPanEnd(x, y, x - mLastTouchX, y - mLastTouchY, 0.0f, 0.0f);
                    mActivePointerId = INVALID_POINTER_ID;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                pointerIndex = event.findPointerIndex(mActivePointerId);
                // Moves with no pan in progress, or with the tracked pointer absent from the
                // event, are ignored.
                if (mActivePointerId == INVALID_POINTER_ID || pointerIndex == -1) {
                    break;
                }
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;

                // Last (50, 50) and now (58, 47) sends a delta of (8, -3).
                mListener.onPan(x,y,dx,dy,0.0f,0.0f);

                mLastTouchX = x;
                mLastTouchY = y;

                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);
                // Only the tracked pointer's up or cancel ends the pan; other fingers lifting are
                // ignored.
                if (pointerId == INVALID_POINTER_ID || pointerId != mActivePointerId) {
                    break;
                }

                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;

                mListener.onPanEnd(x,y,dx,dy,0.0f,0.0f);

                mLastTouchX = x;
                mLastTouchY = y;

                view.invalidate();
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
        }

        return false;
    }
}
