/*
 * Application subclass that builds process-wide services at startup and exposes them through a
 * static instance. onCreate stores the instance, starts event logging, and starts the model
 * manager with one shared event handler. It then derives the zoom limit from screen density,
 * settles the purchase state, connects in-app billing, installs an HTTP response cache and loads
 * extensions. A registered lifecycle handler counts activity starts, stops, resumes and pauses,
 * and tracks the resumed activity. On each resume it moves the shared progress view onto that
 * activity and starts or stops foreground-time measurement. Billing methods pass straight through
 * to the single InAppBilling object, whose startup result comes back through AppStartImplements.
 */
package com.bellano.bimx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelmanager.ModelManagerEventHandler;
import com.bellano.bimx.hm.modelviewer.ProgressView;
import com.bellano.bimx.iab.InAppBilling;
import com.bellano.bimx.iab.InAppBillingActivity;
import com.bellano.bimx.utils.GSBitmap;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.TimeCalculator;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class BaseApplication extends Application {

    /**
     * Action names for broadcast intents; each string equals its constant's name.
     */
    public static final String ACTION_LOGINCONTROLLER_LOGIN_SUCCESS = "ACTION_LOGINCONTROLLER_LOGIN_SUCCESS";
    public static final String ACTION_UNREAD_COUNT_CHANGE = "ACTION_UNREAD_COUNT_CHANGE";
    public static final String ACTION_TWMAIL_REFRESH_UI = "ACTION_TWMAIL_REFRESH_UI";
    public static final String ACTION_TWMAIL_REFRESH_MAIL_CACHE = "ACTION_TWMAIL_REFRESH_MAIL_CACHE";
    public static final String ACTION_TWMAIL_VALIDITY_CHECKER_CALLBACK = "ACTION_TWMAIL_VALIDITY_CHECKER_CALLBACK";
    public static final String ACTION_LOGINCONTROLLER_FORGOTPASSWORD_FINISH = "ACTION_LOGINCONTROLLER_FORGOTPASSWORD_FINISH";
    public static final String ACTION_LOGINCONTROLLER_LOGIN_ERROR = "ACTION_LOGINCONTROLLER_LOGIN_ERROR";
    public static final String ACTION_LOGINCONTROLLER_LOGIN_ERROR_PWD = "ACTION_LOGINCONTROLLER_LOGIN_ERROR_PWD";
    public static final String ACTION_LOGINCONTROLLER_LEAVE_ERROR = "ACTION_LOGINCONTROLLER_LEAVE_ERROR";
    public static final String ACTION_LOGINCONTROLLER_LEAVE_SUCCESS = "ACTION_LOGINCONTROLLER_LEAVE_SUCCESS";
    public static final String ACTION_SHOW_SELF_SIGNED_CERT_ALERT = "ACTION_SHOW_SELF_SIGNED_CERT_ALERT";
    public static final String ACTION_LOGINCONTROLLER_IABTEAMWORK_ALERT = "ACTION_LOGINCONTROLLER_IABTEAMWORK_ALERT";

    public static int LOADED = 0;
    /**
     * Set at the start of onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static BaseApplication INSTANCE;

    /**
     * Temporary file created in the cache directory on every onCreate; it stays null if creating
     * the file failed.
     */
    public static File output = null;
    public ArrayList<GSBitmap> AppGSBitmaps;

    /**
     * Shared by all instances and only logged, so it serves as a running diagnostic of adapter
     * bitmaps.
     */
    private static int ADAPTER_BITMAP_COUNT = 0;

    private static final String TAG = "BaseApp";
    private static final String DATE_FORMAT = "yyyyMMdd-HHmmss-SSS";
    private static final String FILE_FORMAT = "bimx-%d-%s.prof";
    private static final String HANDLER_TAG = "HPROF_DUMP";
    private static final String MISSING_PERMISSION_MSG = "The WRITE_EXTERNAL_STORAGE permission is missing?";

    private InAppBilling mInAppBilling;

    /**
     * True by default; the test properties file and the billing result can each overwrite it.
     */
    private boolean mPurchased;
    private String mFlurryID;
    private int mSurfaceWidth, mSurfaceHeight;
    /**
     * Derived from screen density in onCreate; setMaxScaleInZoom can replace it later.
     */
    private float mMaxScaleInZoom;
    private boolean IABMode;
    private boolean mFlurryInitialized;
    private boolean showDebug;
    private boolean mPurchaseTestFileRead;
    private DocumentNavigation mNavigation;
    private ModelCopyAsyncTask mCopyAsyncTask;
    private ModelStreamAsyncTask mStreamAsyncTask;

    private Object lock = new Object();

    Typeface mIcons;
    private Bundle mOpenAppScanFileSizes = null;
    private Bundle mOpenAppInsertFileSizes = null;
    private boolean mOpenFileEventStarted = false;

    private ModelManagerEventHandler mEventHandler = null;
    private Activity mForegroundActivity = null;
    /**
     * Monotonic counters bumped by LifecycleHandler; visibility and foreground state come from
     * comparing pairs of them, not from a single flag.
     */
    private int mAppResumed;
    private int mAppPaused;
    private int mAppStarted;
    private int mAppStopped;
    /**
     * Maps a calculator id to the file path TimeCalculator uses; every path is started on each
     * resume and stopped on each pause.
     */
    private Map<String, String> mTimeCalculators;
    private boolean mIntroScreensAlreadyShown;
    private boolean mWeeklyTipLogAlreadySent;

    //Library for native code
    static {
        // Runs once when the class is initialized, before any instance exists; the shared C++
        // runtime is loaded ahead of the native library.
        System.loadLibrary("c++_shared");
        System.loadLibrary("nativebimx");
    }

    public BaseApplication() {
        mFlurryInitialized = false;
        mFlurryID = "";
        mTimeCalculators = new TreeMap<>();
        mAppResumed = 0;
        mAppPaused = 0;
        mAppStarted = 0;
        mAppStopped = 0;
        mIntroScreensAlreadyShown = false;
        mWeeklyTipLogAlreadySent = false;

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here rather than in onCreate so classes from secondary dex files can be loaded
        // before the application is created.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        XLog.e(TAG, "app on low memory");
    }

    public boolean wereIntroScreensAlreadyShown() {
        return mIntroScreensAlreadyShown;
    }

    public void setIntroScreensAlreadyShown(boolean introScreensAlreadyShown) {
        mIntroScreensAlreadyShown = introScreensAlreadyShown;
    }

    /**
     * Sends the log at most once per process, because the flag is never reset.
     */
    public void sendWeeklyTipLog() {
        if (!mWeeklyTipLogAlreadySent) {
            mWeeklyTipLogAlreadySent = true;
            NetLogger.weeklyTipHashChanged(SettingsHelper.isWeeklyTipsEnabled(getBaseContext()));
        }
    }

    public static void increaseAdapterBitmapCount() {
        ADAPTER_BITMAP_COUNT++;
        XLog.d(TAG, "ADAPTER_BITMAP_COUNT: " + ADAPTER_BITMAP_COUNT);
    }

    public static void decreaseAdapterBitmapCount() {
        ADAPTER_BITMAP_COUNT--;
        XLog.d(TAG, "ADAPTER_BITMAP_COUNT: " + ADAPTER_BITMAP_COUNT);
    }

    public Activity getForegroundActivity() {
        return mForegroundActivity;
    }

    /**
     * True while more activities have started than stopped; for example, A starts (1), B starts
     * (2), A stops (1 stop), and 2 > 1 still reports visible.
     */
    public boolean isApplicationVisible() {
        return mAppStarted > mAppStopped;
    }

    /**
     * During a switch between activities, the old one pauses before the new one resumes, so this
     * can briefly be false.
     */
    public boolean isApplicationInForeground() {
        return mAppResumed > mAppPaused;
    }

    /**
     * Returns 0 for an id that was never registered; only "MarketSegmentation" is registered in
     * onCreate.
     */
    public long foregroundTimeWithID(String calculatorID) {
        long foregroundTime = 0;
        String calculatorPath = mTimeCalculators.get(calculatorID);
        if (calculatorPath != null) {
            foregroundTime = TimeCalculator.duration(calculatorPath);
        }

        return foregroundTime;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one; sending happens later on that thread, not inside this call.
     */
    public static void sendLogEventsFromFiles() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                NetLogger.sendAllEventFromFiles();
            }
        });
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Assigned first so code reached later in onCreate can already use getInstance.
        INSTANCE = this;
        String path = BXHelper.GetPrivateDocumentsDirectory() + "SurveyMSTime.dat";
        // Registered before the lifecycle callbacks so the first resumed activity starts timing
        // for this calculator.
        mTimeCalculators.put("MarketSegmentation", path);

        final String loggingEventsPath = BXHelper.GetPrivateDocumentsDirectory() + "events";
        NetLogger.setEventsPath(loggingEventsPath);
        NetLogger.setUpAndStartLogging(this);

        // From here on, every activity transition updates the counters, the foreground activity
        // and the progress view.
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        ModelManager modelManager = ModelManager.Get();
        modelManager.StartRun();

        // One handler object receives all four model manager callback kinds, so event state is
        // kept in a single place.
        mEventHandler = new ModelManagerEventHandler();
        modelManager.setModelManagerListener(mEventHandler);
        modelManager.setUpdateListener(mEventHandler);
        modelManager.setUnpackListener(mEventHandler);
        modelManager.setHyperModelOpenListener(mEventHandler);

        mNavigation = new DocumentNavigation();

        DisplayMetrics metrics = new DisplayMetrics();
        Context context = getApplicationContext();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        final int fixedMaxDpi = 300;
        final int fixedMinDpi = 250;
        // Density is capped at 300 dpi but not floored; the 250 dpi constant is used only as the
        // numerator below.
        final int metricsDensityDpi = metrics.densityDpi > fixedMaxDpi ? fixedMaxDpi : metrics.densityDpi;

        // scale the max zoom by the (capped) screen density
        mMaxScaleInZoom = (float) fixedMinDpi / (float) metricsDensityDpi * 200f;


        mPurchaseTestFileRead = false;
        // Stays true if the properties file cannot be read; otherwise the file's appPurchased
        // value wins, and a missing key means false.
        mPurchased = true;

        final String public_documents_directory = BXHelper.GetPublicDocumentsDirectory();
        final String config_property_file_name = public_documents_directory + "test_config_dea76145-0dc8-49c3-bc22-5c4a39a4f516.properties";
        try {
            Properties config_file_properties = new Properties();
            config_file_properties.load(new FileInputStream(config_property_file_name));
            mPurchased = Boolean.parseBoolean(config_file_properties.getProperty("appPurchased", "false"));
            mPurchaseTestFileRead = true;
        } catch (IOException e) {
            //could not load config file
        }

        // The listener reports the startup purchase check back into this object through
        // IsPurchasedFinish or IABError.
        mInAppBilling = new InAppBilling(getApplicationContext(), new AppStartImplements());
        // Marks the startup query as running; isInAppBillingQueryInProgress reports this flag
        // until IsPurchasedFinish clears it.
        mInAppBilling.setAppStart(true);
        mInAppBilling.Connect();

        IABMode = true;

        AppGSBitmaps = new ArrayList<GSBitmap>();
        File cacheDir = getCacheDir();
        try {
            // createTempFile adds a unique part between the prefix and suffix, so each start
            // produces a new file name.
            output = File.createTempFile("appstart", "lock", cacheDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            // Installs the cache for HttpURLConnection requests process-wide; when installation
            // fails the app continues without a cache and only logs the error.
            HttpResponseCache cache = HttpResponseCache.install(httpCacheDir, httpCacheSize);
            Log.d("EXT", "HTTP response cache installed");
            Log.d("EXT", "request count=" + cache.getRequestCount());
            Log.d("EXT", "hit count=" + cache.getHitCount());
            Log.d("EXT", "network count=" + cache.getNetworkCount());
        } catch (IOException e) {
            Log.i("EXT", "HTTP response cache installation failed:" + e);
        }

        WebView webView = new WebView(this);
        webView.getSettings().setDatabaseEnabled(true);

        //Init extensions
        ExtensionManager.getInstance().loadExtensions();
    }


    public void getFullLicensePrice(InAppBillingActivity.IABFullLicenseListener callback) {

        mInAppBilling.getFullLicense(callback);
    }

    public void consumeShareLinkProduct(InAppBillingActivity.IABConsumeShareLinkListener callback, String sku) {

        mInAppBilling.consumeShareLinkProduct(callback, sku);
    }

    public void consumeAnyOutstandingShareLinkPurchase(InAppBillingActivity.IABConsumeAnyOutstandingShareLinkPurchaseListener callback) {

        mInAppBilling.consumeAnyOutstandingShareLinkPurchase(callback);
    }

    public void disconnectToIAB() {
        mInAppBilling.Disconnect();
    }

    public boolean IABIsConnected() {
        return mInAppBilling.isConnected();
    }

    public static BaseApplication getInstance() {

        return INSTANCE;
    }

    public ModelManagerEventHandler getModelManagerEventHandler() {
        return mEventHandler;
    }

    public DocumentNavigation getDocumentNavigation() {
        return mNavigation;
    }

    public float getMaxScaleInZoom() {
        return mMaxScaleInZoom;
    }

    public void setMaxScaleInZoom(float maxScale) {
        mMaxScaleInZoom = maxScale;
    }

    public void setSurfaceSize(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    /**
     * If billing is disconnected, Connect is called and the query is issued right away without
     * waiting for the connection.
     */
    public void getGetPurchases(InAppBillingActivity.IABGetPurchasesListener callback, String type) {
        if (!IABIsConnected()) {
            mInAppBilling.Connect();
        }
        mInAppBilling.getPurchases(callback, type);
    }

    public void buyFullLicense(Context context) {
        mInAppBilling.buyFullLicense(context);
    }

    public boolean isInAppBillingQueryInProgress() {
        // Reads the start flag set in onCreate, so true means the startup purchase check has not
        // yet reported success.
        return mInAppBilling.getAppStart();
    }


    public boolean isPurchaseTestFileRead() {
        return mPurchaseTestFileRead;
    }

    /**
     * Callback contract for the startup billing check; exactly one of the two methods reports the
     * outcome.
     */
    public interface AppStartListener {
        void IsPurchasedFinish(boolean isPurchased);

        void IABError(int responseCode);
    }

    public class AppStartImplements implements AppStartListener {

        @Override
        public void IsPurchasedFinish(boolean isPurchased) {
            // The billing result is stored first, then the test properties file, when readable,
            // overwrites it the same way as in onCreate.
            mPurchased = isPurchased;

            final String public_documents_directory = BXHelper.GetPublicDocumentsDirectory();
            final String config_property_file_name = public_documents_directory + "test_config_dea76145-0dc8-49c3-bc22-5c4a39a4f516.properties";
            try {
                Properties config_file_properties = new Properties();
                config_file_properties.load(new FileInputStream(config_property_file_name));
                mPurchased = Boolean.parseBoolean(config_file_properties.getProperty("appPurchased", "false"));
                mPurchaseTestFileRead = true;
            } catch (IOException e) {
                //could not load config file
            }

            Intent in = new Intent("REFRESH");
            // The broadcast carries the isPurchased value passed in by billing, not the possibly
            // overwritten field.
            in.putExtra("CAN_REFRESH", isPurchased);
            BaseApplication.this.getApplicationContext().sendBroadcast(in);
            // Cleared only after the broadcast, so isInAppBillingQueryInProgress stays true until
            // receivers have been notified.
            mInAppBilling.setAppStart(false);
        }

        @Override
        public void IABError(int responseCode) {
            // The tasks report -99 for a code they don't know; it is logged as an error.
            InAppBilling.IABRESPONSE response = responseCode < 0 ? InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_ERROR : InAppBilling.IABRESPONSE.values()[responseCode];
            // Each handled response only logs a localized message; responses not listed here are
            // ignored.
            switch (response) {

                case BILLING_RESPONSE_RESULT_USER_CANCELED:
                    XLog.d("IABRESPONSE", getString(R.string.iab_response_user_canceled));
                    // User pressed back or canceled a dialog
                    break;
                case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                    XLog.d("IABRESPONSE", getString(R.string.iab_response_billing_unavalible));
                    // Billing API version is not supported for the type requested
                    break;
                case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                    XLog.d("IABRESPONSE", getString(R.string.iab_response_item_unavalible));
                    // Requested product is not available for purchase
                    break;
                case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                    XLog.d("IABRESPONSE", getString(R.string.iab_response_developer_error));
                    // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
                    break;
                case BILLING_RESPONSE_RESULT_ERROR:
                    XLog.d("IABRESPONSE", getString(R.string.iab_response_error));
                    // Fatal error during the API action
                    break;
                case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                    XLog.d("IABRESPONSE", getString(R.string.iab_response_item_alredy_owned));
                    // Failure to purchase since item is already owned
                    break;
                case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                    XLog.d("IABRESPONSE", getString(R.string.iab_response_item_not_owned));
                    // Failure to consume since item is not owned
                    break;
            }

        }

    }

    public void setCopyAsyncTask(ModelCopyAsyncTask copyAsyncTask) {
        mCopyAsyncTask = copyAsyncTask;
    }

    public ModelCopyAsyncTask getCopyAsyncTask() {
        return mCopyAsyncTask;
    }

    public void setStreamAsyncTask(ModelStreamAsyncTask streamAsyncTask) {
        mStreamAsyncTask = streamAsyncTask;
    }

    public ModelStreamAsyncTask getStreamAsyncTask() {
        return mStreamAsyncTask;
    }

    public void IABReconnect() {
        mInAppBilling.Connect();
    }

    public boolean verifySignaturePurchase(String inAppPurchaseData, String inAppDataSignature) {
        return mInAppBilling.verifySignaturePurchase(inAppPurchaseData, inAppDataSignature);
    }


    public boolean isFlurryInitialized() {
        return mFlurryInitialized;
    }

    public void setFlurryInitialized(boolean flurryInitialized) {
        mFlurryInitialized = flurryInitialized;
    }

    public void setFlurryID(String flurryID) {
        mFlurryID = flurryID;
    }

    public String getFlurryID() {
        return mFlurryID;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    /**
     * Sets the flag in memory only; nothing here persists it, so the next onCreate decides the
     * state again.
     */
    public void purchaseLicense() {
        mPurchased = true;
    }

    public boolean isIABMode() {
        return IABMode;
    }

    public void setIABMode(boolean IABMode) {
        this.IABMode = IABMode;
    }

    public void setShowDebug(boolean showDebug) {
        this.showDebug = showDebug;
    }

    public boolean isShowDebug() {
        return showDebug;
    }

    public int getSurfaceWidth() {
        return mSurfaceWidth;
    }

    public int getSurfaceHeight() {
        return mSurfaceHeight;
    }

    public void getIABTeamWorkCheck(InAppBilling.IABTeamWorkLicenseListener callback) {
        mInAppBilling.getTeamWorkLicense(callback);
    }


    /**
     * The icon font is loaded from assets on first use and reused afterwards.
     */
    public Typeface getIcons() {


        if (mIcons == null) {
            mIcons = Typeface.createFromAsset(getApplicationContext().getAssets(), "icobimx.ttf");
        }
        return mIcons;
    }

    /**
     * One progress view is shared by the whole app; replaceProgressView keeps it attached to the
     * decor view of the resumed activity.
     */
    ProgressView mProgressView;


    /**
     * If the view already sits on this activity it is left alone and nothing is added. Otherwise
     * it is removed from its old parent, discarded, and a new view is added to this activity's
     * decor view.
     */
    private void replaceProgressView(final Activity activity) {
        final String TAG = "BaseApp";
        String keptProgressActivityName = "none";
        if (mProgressView != null) {
            ViewParent parent = mProgressView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ViewGroup parentViewGroup = (ViewGroup) parent;
                Activity progressViewActivity = mProgressView.getActivityOn();
                String progressViewActivityName = null;
                // When the owning activity is unknown, the parent's class name is logged instead
                // and the view is still removed.
                if (progressViewActivity != null) {
                    progressViewActivityName = progressViewActivity.getClass().getSimpleName();
                    if (activity.equals(progressViewActivity)) {
                        keptProgressActivityName = progressViewActivityName;
                        Log.i(TAG, "ProgressView - keep progress on " + keptProgressActivityName);
                        return;
                    }
                } else {
                    progressViewActivityName = parent.getClass().getSimpleName();
                }
                Log.i(TAG, "ProgressView - remove progress from " + progressViewActivityName);

                parentViewGroup.removeView(mProgressView);
            }
            // Also reached when the view has no parent or the parent is not a ViewGroup, so a
            // detached view is dropped and rebuilt.
            mProgressView = null;
        }

        if (mProgressView == null) {
            mProgressView = new ProgressView(this);
        }

        Window window = activity.getWindow();
        ViewGroup rootView = (ViewGroup) window.getDecorView();
        Log.i(TAG, "ProgressView - add progress to " + activity.getClass().getSimpleName());

        // The decor view is the window's top-level view, so the progress view overlays the
        // activity's whole content.
        rootView.addView(mProgressView);
    }

    /**
     * Runs on every activity transition and drives the four counters, the foreground activity
     * field and time measurement.
     */
    private class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i(TAG, "Lifecycle - onActivityCreated: " + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i(TAG, "Lifecycle - onActivityStarted: " + activity.getClass().getSimpleName());
            mAppStarted++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i(TAG, "Lifecycle - onActivityResumed: " + activity.getClass().getSimpleName());
            mAppResumed++;
            // Set before the progress view moves, so code running during that step already sees
            // the new foreground activity.
            mForegroundActivity = activity;
            replaceProgressView(activity);
            // Every registered calculator restarts on each resume, so foreground time adds up
            // across activities and sessions.
            for (String calculatorPath : mTimeCalculators.values()) {
                if (calculatorPath != null) {
                    TimeCalculator.start(calculatorPath);
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i(TAG, "Lifecycle - onActivityPaused: " + activity.getClass().getSimpleName());
            mAppPaused++;
            // Cleared on every pause, so getForegroundActivity returns null between one activity
            // pausing and the next resuming.
            mForegroundActivity = null;

            for (String calculatorPath : mTimeCalculators.values()) {
                if (calculatorPath != null) {
                    TimeCalculator.stop(calculatorPath);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.i(TAG, "Lifecycle - onActivityStopped: " + activity.getClass().getSimpleName());
            mAppStopped++;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "Lifecycle - onActivityDestroyed: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * Creates the view lazily but does not attach it; it is attached only when an activity
     * resumes.
     */
    public ProgressView getAppProgressView() {
        if (mProgressView == null) {
            mProgressView = new ProgressView(this);
        }
        return mProgressView;
    }

    /**
     * Static shortcut that depends on onCreate having already set the instance.
     */
    public static ProgressView ProgressView() {
        return getInstance().getAppProgressView();
    }
}
