/*
 * Runs one named Runnable on the GL thread, the UI thread or the caller's thread, then reports
 * completion to its TransitionController. doTransition picks the thread from mWhichThread, which
 * defaults to background; in the GL and UI cases it only queues the work and returns at once,
 * while the background case runs inline before returning. Completion is reported on the same
 * thread right after the task, unless automatic notification is turned off and the owner calls
 * transitionCompleted itself.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.app.Activity;
import android.util.Log;

import com.bellano.bimx.ES2ViewerSurface;

/**
 * A transition task that runs on the UI, GL or background thread and notifies its controller when done.
 */
public class TransitionItem {
    /**
     * Thread selectors for setThread; doTransition treats any value other than THREAD_GL or
     * THREAD_UI as background.
     */
    public static final int THREAD_UI = 1;
    public static final int THREAD_GL = 2;
    public static final int THREAD_BG = 3;

    private String transitionName;

    private Runnable taskMain;

    private TransitionController controller;

    /**
     * When false, doTransition never calls the controller, so whoever finishes the subtasks must
     * call transitionCompleted with this item.
     */
    private boolean notifyControllerAutomatically;

    private int mWhichThread;

    /**
     * Stored and returned for callers; doTransition does not read it.
     */
    private boolean marker3DCleanerTransaction;

    public TransitionItem(String aTransitionName, Runnable aTaskMain, TransitionController aController) {
        mWhichThread = THREAD_BG;
        transitionName = aTransitionName;
        taskMain = aTaskMain;
        controller = aController;
        notifyControllerAutomatically = true;
        marker3DCleanerTransaction = false;
    }

    public void doTransition(ES2ViewerSurface aContext, Activity activity) {
        if (mWhichThread == THREAD_GL) {
            Log.d("bx_transition_log", " doTransition(GL): " + transitionName);
            // queueEvent runs the task later on the surface's render thread, so the caller returns
            // before the task and the notification happen.
            aContext.queueEvent(new Runnable() {
                @Override
                public void run() {
                    taskMain.run();
                    if (notifyControllerAutomatically)
                        controller.transitionCompleted(TransitionItem.this);
                }
            });
        } else if (mWhichThread == THREAD_UI) {
            Log.d("bx_transition_log", " doTransition(UI): " + transitionName);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    taskMain.run();
                    if (notifyControllerAutomatically)
                        controller.transitionCompleted(TransitionItem.this);
                }
            });
        } else {//bg thread
            Log.d("bx_transition_log", " doTransition(BG): " + transitionName);
            // Runs synchronously on whatever thread called doTransition; the surface and activity
            // arguments are not used on this path.
            taskMain.run();
            if (notifyControllerAutomatically)
                controller.transitionCompleted(TransitionItem.this);
        }
    }

    /**
     * Default is THREAD_BG.
     *
     * @param thread one of THREAD_UI, THREAD_GL, THREAD_BG
     */
    public void setThread(int thread) {
        mWhichThread = thread;
    }

    /**
     * Set to false to call transitionCompleted manually once all subtasks are finished.
     */
    public void setNotifyControllerAutomatically(boolean flag) {
        notifyControllerAutomatically = flag;
    }

    public void setMarker3DCleanerTransaction(boolean flag){
        marker3DCleanerTransaction = flag;
    }

    public boolean isMarker3DCleanerTransaction() {
        return marker3DCleanerTransaction;
    }
}
