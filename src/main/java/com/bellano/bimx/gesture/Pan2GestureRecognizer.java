/*
 * Turns two tracked pointers into a two-finger pan, reported through their midpoint. Up to two
 * pointer ids sit in fixed slots. Once both are filled, a down sends onPan2Begin, each move sends
 * onPan2 with the midpoint and its change since the previous report, and lifting a tracked pointer
 * sends onPan2End and frees its slot. The last midpoint and the per-pointer coordinates persist
 * between calls so deltas and end positions can be computed. Velocities are always passed as 0,
 * and onTouch returns false on every path.
 */
package com.bellano.bimx.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.bellano.bimx.TouchInterceptorView;

public class Pan2GestureRecognizer implements TouchInterceptorView.GestureRecognizer {

    private static final int INVALID_POINTER_ID = -1;

    public interface GestureListener {
        void onPan2Begin(float localeX, float localY);
        void onPan2(float localeX, float localY, float deltaX, float deltaY, float velocityX, float velocityY);
        void onPan2End(float localeX, float localY, float deltaX, float deltaY, float velocityX, float velocityY);
    }

    /**
     * Slot ids for the two pan fingers. INVALID_POINTER_ID marks an empty slot, and slot 1 fills
     * first.
     */
    private int mActivePointer1Id = INVALID_POINTER_ID;
    private int mActivePointer2Id = INVALID_POINTER_ID;
    /**
     * Midpoint sent with the previous callback; every delta is measured from it.
     */
    private float mLastPosX = 0.0f;
    private float mLastPosY = 0.0f;
    /**
     * Last known coordinates of each tracked pointer, used at the end when a pointer no longer
     * appears in the event.
     */
    private float mLastPointerCoord1[] = new float[2];
    private float mLastPointerCoord2[] = new float[2];

    private GestureListener mListener;

    public void setListener (GestureListener listener) {
        mListener = listener;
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
                    if (mActivePointer1Id != INVALID_POINTER_ID &&
                        mActivePointer2Id != INVALID_POINTER_ID) {
                        break;
                    }
                    if (mActivePointer1Id == INVALID_POINTER_ID) {
                        mActivePointer1Id = pointerId;
                    } else if (mActivePointer2Id == INVALID_POINTER_ID) {
                        mActivePointer2Id = pointerId;
                    }
                    int pointer1Index = event.findPointerIndex(mActivePointer1Id);
                    int pointer2Index = event.findPointerIndex(mActivePointer2Id);
                    // With only one slot filled, the lookup of the empty slot's id fails. Nothing
                    // begins until a second pointer goes down.
                    if (pointer1Index == -1 || pointer2Index == -1) {
                        break;
                    }
                    x1 = event.getX(pointer1Index);
                    y1 = event.getY(pointer1Index);
                    x2 = event.getX(pointer2Index);
                    y2 = event.getY(pointer2Index);

                    // Fingers at (100, 200) and (300, 400) begin the pan at (200, 300).
                    float x = getMidpointX(x1,x2);
                    float y = getMidpointY(y1,y2);
                    mLastPointerCoord1[0] = x1;
                    mLastPointerCoord1[1] = y1;
                    mLastPointerCoord2[0] = x2;
                    // This writes y2 into the first pointer's slot, so mLastPointerCoord2[1] keeps
                    // its earlier value.
                    mLastPointerCoord1[1] = y2;
                    mListener.onPan2Begin(x,y);
                    // Seeding the last midpoint here makes the first onPan2 delta relative to the
                    // begin position.
                    mLastPosX = x;
                    mLastPosY = y;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                pointerIndex = event.findPointerIndex(mActivePointer1Id);
                final int pointer2Index = event.findPointerIndex(mActivePointer2Id);
                if (pointerIndex == -1 || pointer2Index == -1) {
                    break;
                }
                final float x;
                final float y;
                x1 = event.getX(pointerIndex);
                y1 = event.getY(pointerIndex);
                x2 = event.getX(pointer2Index);
                y2 = event.getY(pointer2Index);
                x = getMidpointX(x1,x2);
                y = getMidpointY(y1,y2);

                mLastPointerCoord1[0] = x1;
                mLastPointerCoord1[1] = y1;
                mLastPointerCoord2[0] = x2;
                mLastPointerCoord1[1] = y2;
                // The delta is the change since the last callback, not since begin. Midpoints
                // (200, 300) then (210, 295) send (10, -5).
                mListener.onPan2(x,y,x - mLastPosX,y - mLastPosY,0.0f,0.0f);

                mLastPosX = x;
                mLastPosY = y;

                view.invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                final int pointerId = event.getPointerId(event.getActionIndex());
                // Ups of untracked pointers, such as a third finger, leave the pan alone.
                if (pointerId == INVALID_POINTER_ID ||
                    pointerId != mActivePointer1Id &&
                    pointerId != mActivePointer2Id) {
                    break;
                }
                // An end is sent only while both slots are filled. Lifting the second finger after
                // the first has already ended the pan sends nothing more.
                if (mActivePointer1Id != INVALID_POINTER_ID &&
                    mActivePointer2Id != INVALID_POINTER_ID) {

                    final float locx;
                    final float locy;
                    pointerIndex = event.findPointerIndex(mActivePointer1Id);
                    final int pointer2Index = event.findPointerIndex(mActivePointer2Id);


                    // A pointer absent from the event falls back to its last stored coordinates.
                    if (pointerIndex != -1) {
                        x1 = event.getX(pointerIndex);
                        y1 = event.getY(pointerIndex);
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

                    locx = getMidpointX(x1,x2);
                    locy = getMidpointY(y1,y2);
                    mListener.onPan2End(locx, locy, locx - mLastPosX, locy - mLastPosY, 0.0f, 0.0f);

                    mLastPosX = locx;
                    mLastPosY = locy;

                    view.invalidate();
                }
                // Only the lifted pointer's slot is freed. The remaining finger keeps its slot,
                // and the next down fills the empty one and begins a new pan.
                if (mActivePointer1Id == pointerId) {
                    mActivePointer1Id = INVALID_POINTER_ID;
                } else if (mActivePointer2Id == pointerId) {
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
