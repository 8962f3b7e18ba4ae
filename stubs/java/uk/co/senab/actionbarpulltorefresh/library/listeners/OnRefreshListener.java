// Stand-in for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.library.listeners
// .OnRefreshListener (the library is not served here).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /** A pull on view started a refresh. */
    void onRefreshStarted(View view);
}
