/*
 * Turns two tracked pointers into a pinch whose scale is the ratio of their current distance to
 * their distance when the pinch began. Up to two pointer ids sit in fixed slots. Once both are
 * filled, a down sends onPinchBegin, each move sends onPinch with the midpoint and scale, and
 * lifting a tracked pointer sends onPinchEnd and frees its slot, while a cancel frees both. The
 * begin distance and the last pointer coordinates persist between calls. onPinchBegin always
 * receives true for quickPinch, and onTouch returns false on every path.
 */
package com.bellano.bimx.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.bellano.bimx.TouchInterceptorView;

public class PinchGestureRecognizer implements TouchInterceptorView.GestureRecognizer {

    private static final int INVALID_POINTER_ID = -1;

    public interface GestureListener {
        public void onPinchBegin(float localeX, float localeY, boolean quickPinch);
        public void onPinch(float localeX, float localeY, float scale);
        public void onPinchEnd(float localeX, float localeY, float scale);
    }

    private int mActivePointer1Id = INVALID_POINTER_ID;
    private int mActivePointer2Id = INVALID_POINTER_ID;
    /**
     * Finger distance at pinch begin. Moves never update it, so every scale is relative to the
     * start.
     */
    private float lastDistance = 1.0f;
    /**
     * Last seen coordinates of each tracked pointer, used for the end scale when a pointer no
     * longer appears in the event.
     */
    private float mLastPointerCoord1[] = new float[2];
    private float mLastPointerCoord2[] = new float[2];

    private GestureListener mListener;

    public void setListener (GestureListener listener) {
        mListener = listener;
    }

    /**
     * Euclidean distance, so points (0, 0) and (30, 40) are 50 apart.
     */
    private static float getDistance (float x1, float y1, float x2, float y2) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event, int disabledPointerId) {
        final float x1;
        final float y1;
        final float x2;
        final float y2;
        int pointerIndex;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerId = event.getPointerId(event.getActionIndex());
                // Admits the new pointer unless it is the disabled one. A negative
                // disabledPointerId disables none.
                if (disabledPointerId >= 0 && pointerId != disabledPointerId || disabledPointerId < 0) {
                    // A third finger is ignored while both slots are taken.
                    if ( mActivePointer1Id != INVALID_POINTER_ID &&
                         mActivePointer2Id != INVALID_POINTER_ID ) {
                        break;
                    }
                    if (mActivePointer1Id == INVALID_POINTER_ID) {
                        mActivePointer1Id = pointerId;
                    } else if (mActivePointer2Id == INVALID_POINTER_ID) {
                        mActivePointer2Id = pointerId;
                    }

                    final int pointer1Index = event.findPointerIndex(mActivePointer1Id);
                    final int pointer2Index = event.findPointerIndex(mActivePointer2Id);

                    // With one slot filled, the empty slot's id is not found, so the pinch begins
                    // only when the second pointer goes down.
                    if (pointer1Index == -1 || pointer2Index == -1) {
                        break;
                    }
                    x1 = event.getX(pointer1Index);
                    y1 = event.getY(pointer1Index);
                    x2 = event.getX(pointer2Index);
                    y2 = event.getY(pointer2Index);
                    mLastPointerCoord1[0] = x1;
                    mLastPointerCoord1[1] = y1;
                    mLastPointerCoord2[0] = x2;
                    mLastPointerCoord2[1] = y2;
                    mListener.onPinchBegin(getMidpointX(x1, x2), getMidpointY(y1, y2),true);
                    // Recorded after the begin callback; later moves and the end divide by it.
                    lastDistance = getDistance(x1,y1,x2,y2);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                pointerIndex = event.findPointerIndex(mActivePointer1Id);
                final int pointer2Index = event.findPointerIndex(mActivePointer2Id);
                if (pointerIndex == -1 || pointer2Index == -1) {
                    break;
                }
                x1 = event.getX(pointerIndex);
                y1 = event.getY(pointerIndex);
                x2 = event.getX(pointer2Index);
                y2 = event.getY(pointer2Index);
                final float newDistance = getDistance(x1, y1, x2, y2);
                mLastPointerCoord1[0] = x1;
                mLastPointerCoord1[1] = y1;
                mLastPointerCoord2[0] = x2;
                mLastPointerCoord2[1] = y2;
                // Scale is cumulative. Fingers 100 apart at begin and 150 apart now give 1.5;
                // moving to 80 apart then gives 0.8, not 80 / 150.
                mListener.onPinch(getMidpointX(x1, x2), getMidpointY(y1, y2),newDistance/lastDistance);
                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                final int pointerId = event.getPointerId(event.getActionIndex());
                // Ups of pointers outside the two slots are ignored.
                if (pointerId == INVALID_POINTER_ID ||
                    pointerId != mActivePointer1Id &&
                    pointerId != mActivePointer2Id) {
                    break;
                }

                // An end is sent only while both slots are filled. Lifting the second finger after
                // the first has ended the pinch sends nothing more.
                if ( mActivePointer1Id != INVALID_POINTER_ID &&
                     mActivePointer2Id != INVALID_POINTER_ID ) {

                    final int pointer1Index = event.findPointerIndex(mActivePointer1Id);
                    final int pointer2Index = event.findPointerIndex(mActivePointer2Id);

                    // A pointer absent from the event falls back to its stored coordinates.
                    if (pointer1Index != -1) {
                        x1 = event.getX(pointer1Index);
                        y1 = event.getY(pointer1Index);
                    } else {
                        x1 = mLastPointerCoord1[0];
                        y1 = mLastPointerCoord1[1];
                    }
                    if (pointer2Index != -1) {
                        x2 = event.getX(pointer2Index);
                        y2 = event.getY(pointer2Index);
                    } else {
                        x2 = mLastPointerCoord2[0];
                        y2 = mLastPointerCoord2[1];
                    }

                    final float newDistance = getDistance(x1, y1, x2, y2);
                    mListener.onPinchEnd(getMidpointX(x1, x2), getMidpointY(y1, y2),newDistance/lastDistance);

                    view.invalidate();
                }

                if (mActivePointer1Id == pointerId) {
                   mActivePointer1Id = INVALID_POINTER_ID;
                } else if (mActivePointer2Id == pointerId) {
                   mActivePointer2Id = INVALID_POINTER_ID;
                }

                // A cancel clears both slots, so the next gesture starts empty. A plain up frees
                // only the lifted pointer's slot.
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                   mActivePointer1Id = INVALID_POINTER_ID;
                   mActivePointer2Id = INVALID_POINTER_ID;
                }
                break;
            }
        }

        return false;
    }

    private static float getMidpointX(float x1, float x2) {
        return (x1+x2) / 2.0f;
    }

    private static float getMidpointY(float y1, float y2) {
        return (y1+y2) / 2.0f;
    }
}
