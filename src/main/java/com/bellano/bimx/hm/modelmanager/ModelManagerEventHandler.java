/*
 * Turns the model manager's callbacks into app-wide broadcasts and dialogs on the foreground
 * activity, and starts model work on request. Result and progress callbacks become broadcasts
 * carrying the model ID or a percent. Alert callbacks post a ModelHandlingAlert to the main
 * thread. A password request blocks the calling thread: it shows a dialog, then polls a concurrent
 * map that the receiver registered in the constructor fills, keyed by alert ID. The start methods
 * raise a running-task counter that the unpack and update result callbacks and cancelDownload
 * lower, and startWithHypermodel runs a loader thread that opens and loads the model's document.
 */
package com.bellano.bimx.hm.modelmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.dialogs.ModelHandlingAlert;
import com.bellano.bimx.dialogs.ModelHandlingAlert.Type;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;

import java.util.concurrent.ConcurrentHashMap;

public class ModelManagerEventHandler implements ModelManager.ModelManagerListener,
        ModelManager.UnpackListener, ModelManager.UpdateListener, ModelManager.HyperModelOpenListener {
    public static final String TAG = "ModelManagerEventHandler";

    /**
     * Set by startWithHypermodel and cleared by the loader thread once loading finishes; the
     * loader's early returns leave it set, so isLoaderInitialized reports true in those cases too.
     */
    private HyperModelLoader mLoader;

    private ConcurrentHashMap<Integer, Boolean> mArrivedCommErrorAlertResponses = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * Password dialog answers keyed by alert ID. The receiver and the fallback runnable write them
     * and the waiting thread reads them, so three threads can touch this map.
     */
    private ConcurrentHashMap<Integer, Pair<String, String>> mArrivedPasswordAlertResponses = new ConcurrentHashMap<Integer, Pair<String, String>>();
    /**
     * Tasks started here and not yet ended: update, unpack and download starters add one, and the
     * unpack and update result callbacks and cancelDownload subtract one. Progress callbacks leave
     * it unchanged.
     */
    private int mRunningTasks = 0;

    public static final String MODELMANAGER_ACTION_ONREFRESHCOMPLETE = "MODELMANAGER_ACTION_ONREFRESHCOMPLETE";
    public static final String MODELMANAGER_ACTION_UPDATE_WATCH = "MODELMANAGER_ACTION_UPDATE_WATCH";
    public static final String MODELMANAGER_ACTION_ONUNPACKFILEERROR = "MODELMANAGER_ACTION_ONUNPACKFILEERROR";
    public static final String KEY_DOWNLOAD_SUCCESS = "KEY_DOWNLOAD_SUCCESS";
    public static final String MODELMANAGER_ACTION_ONUNPACKMERGEERROR = "MODELMANAGER_ACTION_ONUNPACKMERGEERROR";
    public static final String MODELMANAGER_ACTION_ONUNPACKOUTOFDISKSPACE = "MODELMANAGER_ACTION_ONUNPACKOUTOFDISKSPACE";
    public static final String MODELMANAGER_ACTION_ONUPDATEFILECORRUPTED = "MODELMANAGER_ACTION_ONUPDATEFILECORRUPTED";
    public static final String MODELMANAGER_ACTION_ONUNPACKSUCCESS = "MODELMANAGER_ACTION_ONUNPACKSUCCESS";
    public static final String MODELMANAGER_ACTION_ONUNPACKPROGRESSUPDATE = "MODELMANAGER_ACTION_ONUNPACKPROGRESSUPDATE";
    public static final String MODELMANAGER_ACTION_ONDOWNLOAD_FINISHED = "MODELMANAGER_ACTION_ONDOWNLOAD_FINISHED";
    public static final String MODELMANAGER_ACTION_ONDOWNLOAD_OPENIN = "MODELMANAGER_ACTION_ONDOWNLOAD_OPENIN";
    public static final String MODELMANAGER_ACTION_ONHYPERMODELOPEN_SUCCESS = "MODELMANAGER_ACTION_ONHYPERMODELOPEN_SUCCESS";
    public static final String KEY_MODELID = "model_id";
    public static final String KEY_PERCENT = "KEY_PERCENT";
    public static final String MODELMANAGER_ACTION_ONUPDATEFILENOTENOUGHSPACE = "MODELMANAGER_ACTION_ONUPDATEFILENOTENOUGHSPACE";
    public static final String MODELMANAGER_ACTION_ONUPDATESUCCESS = "MODELMANAGER_ACTION_ONUPDATESUCCESS";


    /**
     * Used both as the action handed to the password dialog and as the receiver's filter, so the
     * dialog's reply reaches the receiver registered below.
     */
    private static final String ACTION_GETPASSWORD_RESPONSE = "ACTION_GETPASSWORD_RESPONSE";

    /**
     * IDs start at 1 because showAlertAndWaitResult uses 0 to mean no alert was shown.
     */
    private volatile int mNextAlertID = 1;

    private final Handler mHandler;

    public ModelManagerEventHandler() {
        final BaseApplication application = BaseApplication.getInstance();

        // Bound to the main looper so dialogs and delayed broadcasts run on the UI thread,
        // whichever thread the callback came from.
        mHandler = new Handler(Looper.getMainLooper());

        IntentFilter passwdRequieredIntentFilter = new IntentFilter();
        passwdRequieredIntentFilter.addAction(ACTION_GETPASSWORD_RESPONSE);
        BroadcastReceiver passwordReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        if (ACTION_GETPASSWORD_RESPONSE.equals(intent.getAction())) {
                            Pair<String, String> result = null;

                            String resultType = intent.getStringExtra("resultType");
                            // A reply without resultID maps to 0, an ID no alert is given, so such
                            // a reply is stored but never read.
                            int resultID = intent.getIntExtra("resultID", 0);

                            // Any reply whose type is empty or not "password", such as a cancel,
                            // keeps the type but drops the text, so onGetPassword returns null for
                            // it.
                            if (TextUtils.isEmpty(resultType) || !resultType.equals("password")) {
                                result = new Pair<String, String>(resultType, null);
                            } else {
                                result = new Pair<String, String>(resultType, intent.getStringExtra("result"));
                            }
                            // Storing the pair is what ends the polling loop of the thread waiting
                            // on this ID.
                            mArrivedPasswordAlertResponses.put(resultID, result);
                        }
                    }
                };
        // From Android 13 a receiver for app broadcasts must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(passwordReceiver, passwdRequieredIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(passwordReceiver, passwdRequieredIntentFilter);
        }
    }

    @Override
    public void onFileCorruptedAlert(String model_name) {
       showAlertWithModelName(Type.FileCorrupted, model_name);
    }

    @Override
    public void onDiskFullAlert(String model_name) {
        showAlertWithModelName(Type.DownloadDiskFull, model_name);
    }

    private void showAlert(final Type alertType) {
        final BaseApplication application = BaseApplication.getInstance();
        if (application.getForegroundActivity() != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = application.getForegroundActivity();
                    if (activity != null) {
                        ModelHandlingAlert dialog = ModelHandlingAlert.create(alertType);
                        dialog.show(activity.getFragmentManager(), "dialog");
                    }
                }
            });
        }
    }


    /**
     * The foreground activity is checked twice: before posting, so nothing is queued when no
     * activity is shown, and again on the main thread, because the activity may be gone by the
     * time the runnable runs.
     */
    private void showAlertWithModelName(final Type alertType, final String model_name) {
        final BaseApplication application = BaseApplication.getInstance();
        if (application.getForegroundActivity() != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = application.getForegroundActivity();
                    if (activity != null) {
                        ModelHandlingAlert dialog = ModelHandlingAlert.createWithModelName(alertType, model_name);
                        // The model ID is looked up by name on the main thread and added to the
                        // dialog's arguments, so the dialog carries both name and ID.
                        dialog.getArguments().putInt("modelID", ModelManager.Get().FindHyperModelWithName(model_name));
                        dialog.show(activity.getFragmentManager(), "dialog");
                    }
                }
            });
        }
    }


    @Override
    public void onCommunicationError(final boolean isUpdate, final String modelName) {
        showAlertWithModelName(isUpdate ? Type.UpdateCommunicationError : Type.DownloadCommunicationError, modelName);
    }

    @Override
    public void onOpenIn() {
        BaseApplication.getInstance().sendBroadcast(new Intent(MODELMANAGER_ACTION_ONDOWNLOAD_OPENIN));
    }

    @Override
    public void onRefreshComplete() {
        Intent intent = new Intent(MODELMANAGER_ACTION_ONREFRESHCOMPLETE);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Shows an alert and blocks the caller until a value for its ID appears in results. If no
     * activity is in the foreground at call time, no ID is reserved and defaultValue returns at
     * once. If the activity disappears before the posted runnable runs, the runnable stores
     * defaultValue itself so the wait still ends. Otherwise the dialog gets the action and ID so
     * its reply can be routed back into results.
     */
    private <T> T showAlertAndWaitResult(
        final String alertTitle,
        final String alertMessage,
        final String alertCancelLabel,
        final String alertContinueLabel,
        final Type alertType,
        final String action,
        final ConcurrentHashMap<Integer,T> results,
        final T defaultValue
    ) {
        final BaseApplication application = BaseApplication.getInstance();
        int showAlertID = 0;
        if (application.getForegroundActivity() != null) {
            // Each shown alert takes the next ID: the first call gets 1, the next 2, and so on.
            showAlertID = mNextAlertID++;
            final int alertID = showAlertID;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = application.getForegroundActivity();
                    if (activity != null) {
                        ModelHandlingAlert dialog = ModelHandlingAlert.createWithActionAndResultIDAndAuthLabels(alertType, action, alertID, alertTitle, alertMessage, alertCancelLabel, alertContinueLabel);
                        dialog.show(activity.getFragmentManager(), "dialog");
                    } else {
                        // Without this entry the waiting thread would poll forever, since no
                        // dialog exists to reply.
                        results.put(alertID, defaultValue);
                    }
                }
            });
        }

        if (showAlertID > 0) {
            // NOTE: this will only work when showAlert is called from a background thread
            T alertResult = results.get(showAlertID);
            // Polls every 100 ms with no time limit. The loop ends only when a value is stored
            // under this ID or the thread is interrupted.
            while (alertResult == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
                alertResult = results.get(showAlertID);
            }
            // After an interrupt alertResult is still null, so control falls through and returns
            // defaultValue.
            if (alertResult != null) {
                return alertResult;
            }
        }
        return defaultValue;
    }

    @Override
    public String onGetPassword(final String title, final String message, final String cancelLabel, final String okLabel) {
        // The default pair (null, null) means that having no foreground activity, losing the
        // activity or an interrupt all yield a null password, the same as a cancel.
        Pair<String, String> result = showAlertAndWaitResult(
            title, message, cancelLabel, okLabel,
            Type.DownloadGetPassword, ACTION_GETPASSWORD_RESPONSE,
            mArrivedPasswordAlertResponses, new Pair<String, String>(null, null)
        );
        // second holds the entered text only when the reply's type was "password"; otherwise it is
        // null.
        return result.second;
    }
    
    @Override
    public void onUnpackMergeError(int modelID) {
        // Each terminal unpack callback subtracts one, balancing the increment made in
        // unpackBIMxPackage.
        mRunningTasks--;
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUNPACKMERGEERROR);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }    
    
    @Override
    public void onUnpackFileError(int modelID) {
        mRunningTasks--;
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUNPACKFILEERROR);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }    

    @Override
    public void onUnpackOutOfDiskSpace(int modelID) {
        mRunningTasks--;
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUNPACKOUTOFDISKSPACE);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onUnpackSuccess(int modelID) {
        mRunningTasks--;
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUNPACKSUCCESS);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onUnpackProgressUpdate(int modelID) {
        // Progress is not an end state, so the running-task counter is left alone here.
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUNPACKPROGRESSUPDATE);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onUpdateFileCorrupted(int modelID) {
        // Each terminal update callback subtracts one, balancing the increment made in
        // updateHyperModel.
        mRunningTasks--;
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUPDATEFILECORRUPTED);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onUpdateFileNotEnoughSpace(int modelID) {
        mRunningTasks--;
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUPDATEFILENOTENOUGHSPACE);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onUpdateSuccess(int modelID) {
        mRunningTasks--;
        Intent intent = new Intent(MODELMANAGER_ACTION_ONUPDATESUCCESS);
        intent.putExtra(KEY_MODELID, modelID);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onProgress(int progress) {
        // Opening progress is broadcast under the open-success action and carries the percent in
        // KEY_PERCENT instead of a model ID.
        Intent intent = new Intent(MODELMANAGER_ACTION_ONHYPERMODELOPEN_SUCCESS);
        intent.putExtra(KEY_PERCENT, progress);
        BaseApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Posts a watch-update broadcast to the main thread after elapsed milliseconds; each call
     * queues its own broadcast, so two calls produce two broadcasts.
     */
    public void onWatchUpdate(long elapsed) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MODELMANAGER_ACTION_UPDATE_WATCH);
                BaseApplication.getInstance().sendBroadcast(intent);
            }
        }, elapsed);
    }

    /**
     * The counter is raised on the caller's thread before the worker starts, so
     * getRunningTaskCount counts the task at once; the update itself runs on a new thread.
     */
    public void updateHyperModel(final HyperModel hyperModel) {
        mRunningTasks++;
        new Thread("updateHyperModel") {
            @Override
            public void run() {
                ModelManager.Get().UpdateHyperModel(hyperModel.GetID());
            }
        }.start();
    }

    public void unpackBIMxPackage(final BIMxPackage bimxPackage) {
        mRunningTasks++;
        new Thread("unpackBIMxPackage") {
            @Override
            public void run() {
                ModelManager.Get().UnpackBIMxPackage(bimxPackage.GetID());
            }
        }.start();
    }

    /**
     * Unlike update and unpack, the download call is made directly on the caller's thread.
     */
    public void downloadHyperModel(String url, String fileName, int modelID) {
        mRunningTasks++;
        ModelManager.Get().DownloadHyperModel(url, fileName, modelID);
    }

    public void download3DModel(String url, String fileName) {
        mRunningTasks++;
        ModelManager.Get().DownloadBIMx3DModel(url, fileName);
    }

    public int getRunningTaskCount(){
        return mRunningTasks;
    }

    /**
     * Subtracts one for the cancelled download before asking the manager to cancel it by ID.
     */
    public void cancelDownload(ModelBase modelBase) {
        mRunningTasks--;
        ModelManager.Get().CancelModelDownload(modelBase.GetID());
    }

    /**
     * File updates take precedence: if a model has both file updates and a cloud update, only the
     * file updates are deleted by this call.
     */
    public void deleteHyperModelUpdateFiles(HyperModel hyperModel) {
        if (hyperModel.GetFileUpdates().size() > 0) {
            ModelManager.Get().DeleteHyperModelFileUpdates(hyperModel.GetID());
        } else if (hyperModel.GetCloudUpdate().HasCloudUpdate()) {
            ModelManager.Get().DeleteHyperModelCloudUpdate(hyperModel.GetID());
        }
    }

    public void startWithHypermodel(HyperModel hyperModel) {
        LicenseManager.getInstance().isModelLicensed(0);

        // Each call replaces mLoader with a new thread; an earlier loader that is still running
        // keeps going.
        mLoader = new HyperModelLoader(hyperModel);
        mLoader.start();
    }

    public boolean isLoaderInitialized() {
        return mLoader != null;
    }

    /**
     * Opens the model's document on its own thread, loads all of it, then refreshes it from the
     * model registry, in that order. An ID of 0 or below, or a failed open, ends the thread early
     * without touching mLoader.
     */
    private class HyperModelLoader extends Thread {

        private final HyperModel mHyperModel;

        public HyperModelLoader( HyperModel hyperModel ) {
            mHyperModel = hyperModel;
        }

        @Override
        public void run() {
            int docID = mHyperModel.GetID();
            if ( docID <= 0 ) return;

            ModelManager man = ModelManager.Get();
            if ( !man.OpenDocumentOfHyperModel(docID) ) return;

            HyperDocument doc = man.GetCurrentDocument();
            doc.LoadAll();
            doc.UpdateFromModelRegistry();
            // Written from the loader thread, this marks the load as done for isLoaderInitialized.
            mLoader = null;
        }
    }
}
