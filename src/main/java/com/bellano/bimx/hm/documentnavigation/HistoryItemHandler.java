/*
 * Declares what a content handler provides to history navigation: whether it can open a history
 * item, the view it supplies, its transition style, and the transition items it returns around
 * replacing its contents and around appearing or disappearing.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.view.View;

import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;

public interface HistoryItemHandler {
    boolean canOpen(HistoryItem item);
    View getViewController();
    TransitionItem contentsWillBeReplaced(HistoryItem item, TransitionController controller, boolean animation);
    TransitionItem contentsWereReplaced(HistoryItem item, TransitionController controller, boolean animation, Runnable preAnimBlock, Runnable postAnimBlock, Runnable cancellationBlock, boolean willPushItem);
    TransitionItem replaceContents(HistoryItem item, TransitionController controller);
    int transitionStyle(HistoryItem item);

    // View lifecycle methods
    TransitionItem willAppear(TransitionController transitionController, boolean animated, boolean add);
    TransitionItem didDisappear(TransitionController transitionController, boolean pushNeeded);
}
