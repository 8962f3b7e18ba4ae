/*
 * Extends the drag-and-drop list so that an optional tap listener is notified whenever a touch
 * gesture starts on the enabled list, before the list's own interception runs.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.woxthebox.draglistview.DragListView;

public class BookmarkCardDragListView extends DragListView {

    private View.OnClickListener mOnTapListener;

    public BookmarkCardDragListView(Context context) {
        super(context);
    }

    public BookmarkCardDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkCardDragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener fires on every ACTION_DOWN, even when the gesture becomes a drag; the event
        // still goes to the parent, so dragging is unaffected.
        if (isEnabled() && mOnTapListener != null) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                mOnTapListener.onClick(this);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setOnTapListener(View.OnClickListener listener) {
        mOnTapListener = listener;
    }
}
