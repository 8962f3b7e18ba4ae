/*
 * Loads and unloads native edge data for measurement on a background loader and reports the
 * outcome to a listener. loadAsync hands a runnable to an inner LoaderCallbacks object, which
 * restarts loader 0 so an AsyncTaskLoader runs the runnable off the main thread. The runnable
 * calls the native load and records the result in shared flags, and when the loader finishes the
 * callbacks read those flags to pick onSuccess or onError. Progress from the native side reaches
 * the listener through onNativeProgressChange, and unload clears the flags, drops the listener and
 * frees the native data.
 */
package com.bellano.bimx.measure;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

public class MeasureEdgeStore {
    private static final String LOG_TAG = "MeasureEdgeStore";

    /**
     * These flags are written by the load runnable on the loader's worker thread and read by
     * loadAsync's guard and by onLoadFinished.
     */
    private boolean mIsLoadStarted;
    private boolean mIsLoading;
    private boolean mIsLoaded;
    private MeasureEdgeStoreListener mListener;
    private EdgeLoaderManager mClient;

    private Activity mActivity;

    private class EdgeLoaderManager implements LoaderManager.LoaderCallbacks<Boolean> {

        private Runnable mRunnable;

        public EdgeLoaderManager() {
        }

        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            // The loader gets the application context, which outlives the activity, rather than
            // the activity itself.
            Context context = mActivity.getApplicationContext();
            EdgeLoader edgeLoader = new EdgeLoader(context, args, mRunnable);
            return edgeLoader;
        }

        @Override
        public void onLoadFinished(Loader loader, Boolean data) {
            Log.d(LOG_TAG, "onLoadFinished " + data);
            if (mListener != null) {
                // If unload ran before this callback, mIsLoaded is false but mListener is null, so
                // neither onSuccess nor onError fires.
                if (mIsLoaded) {
                    mListener.onSuccess();
                } else {
                    mListener.onError();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader arg0) {
            Log.d(LOG_TAG, "onLoaderReset");
        }

        public void cancelLoader() {
            Log.d(LOG_TAG, "cancelLoader");
        }

        public void startLoader(Runnable runnable) {
            mRunnable = runnable;
            // Loader id 0 is reused, so restartLoader discards any existing loader for this activity
            // and creates a new one; forceLoad then starts the background run.
            Loader l = mActivity.getLoaderManager().restartLoader(0, new Bundle(), this);
            l.forceLoad();
        }
    }

    private static class EdgeLoader extends AsyncTaskLoader<Boolean> {

        private Runnable mRunnable;

        public EdgeLoader(Context context, Bundle args, Runnable runnable) {
            super(context);
            mRunnable = runnable;
        }

        /**
         * Runs on the loader's worker thread and always reports true; the runnable's outcome is
         * read from mIsLoaded when the load finishes.
         */
        @Override
        public Boolean loadInBackground() {
            mRunnable.run();
            return true;
        }
    };

    public MeasureEdgeStore(Activity activity) {
        mActivity = activity;
    }

    public void loadAsync(MeasureEdgeStoreListener listener) {
        // Any set flag rejects the call. After a successful load mIsLoaded stays true, so another
        // load needs unload first; after a failed load all three flags are false again and
        // loadAsync can be called once more.
        if (mIsLoadStarted || mIsLoading || mIsLoaded) {
            Log.e(LOG_TAG, "Repeated calls of loadAsync, unload first");
            return;
        }

        mListener = listener;

        // A new callbacks object is made for each load, and mClient keeps it so unload can reach
        // it.
        mClient = new EdgeLoaderManager();
        mClient.startLoader(new Runnable() {

            @Override
            public void run() {
                // The in-progress flags are raised before loadEdgeData runs, and mIsLoaded is
                // cleared first so a failed load reads as false.
                mIsLoadStarted = true;
                mIsLoading = true;
                mIsLoaded = false;
                mIsLoaded = loadEdgeData();
                mIsLoading = false;
                mIsLoadStarted = false;
            }
        });
    }

    /**
     * Also works when no load was started: mClient is null then, and only the flags, the listener
     * and the native data are reset.
     */
    public void unload() {
        mIsLoaded = false;
        mIsLoading = false;
        mIsLoadStarted = false;
        mListener = null;

        if (mClient != null) {
            mClient.cancelLoader();
            mClient = null;
        }

        unloadEdgeData();
    }

    /**
     * Progress reaches the listener only while one is set, so values arriving after unload are
     * dropped.
     */
    private void onNativeProgressChange(float percentage) {
        if (mListener != null) {
            mListener.onProgressChange(percentage);
        }
    }

    /**
     * Asks the native side directly, separately from the Java mIsLoaded flag.
     */
    public native boolean isEdgeDataLoaded();

    private native boolean loadEdgeData();

    private native void unloadEdgeData();
}
