// Stand-in for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.library
// .PullToRefreshLayout (the library is not served here): a FrameLayout that starts a refresh when
// one of its pullable children, scrolled to its top, is dragged down by half its height. It shows
// no progress header; a new pull can start once setRefreshComplete has been called.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private final int mTouchSlop;
    private final List<View> mPullableViews = new ArrayList<View>();
    private OnRefreshListener mListener;

    private View mPullView;
    private float mDownY;
    private boolean mPulling;
    private boolean mRefreshing;

    /**
     * Only the Context constructor exists, so inflating this layout from XML fails, unlike the
     * library's class, which also takes an AttributeSet.
     */
    public PullToRefreshLayout(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Ends the running refresh. */
    public void setRefreshComplete() {
        mRefreshing = false;
    }

    void addPullableView(View view) {
        mPullableViews.add(view);
    }

    void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || mRefreshing || mListener == null) {
            mPullView = null;
            mPulling = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPullView = pullableViewAt(event.getX(), event.getY());
                mDownY = event.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A downward drag past the touch slop on a child that can't scroll further up is a
                // pull; this layout then takes the gesture over.
                if (mPullView != null && !mPulling && event.getY() - mDownY > mTouchSlop
                        && !mPullView.canScrollVertically(-1)) {
                    mPulling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPullView = null;
                mPulling = false;
                break;
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPulling) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - mDownY >= mPullView.getHeight() / 2f) {
                    View view = mPullView;
                    mPulling = false;
                    mPullView = null;
                    mRefreshing = true;
                    mListener.onRefreshStarted(view);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                mPullView = null;
                break;
        }
        return true;
    }

    /** The shown pullable child under the point (in this layout's coordinates), or null. */
    private View pullableViewAt(float x, float y) {
        Rect rect = new Rect();
        for (View view : mPullableViews) {
            if (view.isShown()) {
                rect.set(0, 0, view.getWidth(), view.getHeight());
                offsetDescendantRectToMyCoords(view, rect);
                if (rect.contains((int) x, (int) y)) {
                    return view;
                }
            }
        }
        return null;
    }
}
