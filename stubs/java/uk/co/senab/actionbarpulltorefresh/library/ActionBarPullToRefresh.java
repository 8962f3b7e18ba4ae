// Stand-in for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.library
// .ActionBarPullToRefresh (the library is not served here): the fluent setup of a
// PullToRefreshLayout. No header is added to the action bar.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * The activity is ignored, unlike the library, which adds its pull header to the activity's
     * window.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {

        private ViewGroup mViewGroupToInsertInto;
        private int[] mPullableIds;
        private OnRefreshListener mListener;

        SetupWizard() {
        }

        /** setup moves the group's children into the layout and puts the layout in the group. */
        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            mViewGroupToInsertInto = viewGroup;
            return this;
        }

        /** The ids of the children of the layout a pull may start on. */
        public SetupWizard theseChildrenArePullable(int... viewIds) {
            mPullableIds = viewIds;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout pullToRefreshLayout) {
            if (mViewGroupToInsertInto != null) {
                while (mViewGroupToInsertInto.getChildCount() > 0) {
                    View child = mViewGroupToInsertInto.getChildAt(0);
                    mViewGroupToInsertInto.removeViewAt(0);
                    pullToRefreshLayout.addView(child);
                }
                mViewGroupToInsertInto.addView(pullToRefreshLayout,
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // With no ids set nothing is pullable, unlike the library, which then makes every
            // child pullable.
            if (mPullableIds != null) {
                for (int id : mPullableIds) {
                    View view = pullToRefreshLayout.findViewById(id);
                    if (view != null) {
                        pullToRefreshLayout.addPullableView(view);
                    }
                }
            }
            pullToRefreshLayout.setOnRefreshListener(mListener);
        }
    }
}
