/*
 * Collects app usage, purchase, sharing, extension and crash events and reports them to Flurry,
 * with a few store events also sent to Google Analytics. setUpAndStartLogging must run first: it
 * configures and starts Flurry, creates the Google Analytics tracker and installs the crash
 * handler. Each public event method builds an insertion-ordered parameter map, usually stamped by
 * timeStamp with the shared sequence counter, and hands it to FlurryLogEvent. Crashes that cannot
 * be sent at once are serialized to ".event" files in the native-supplied events directory. Native
 * ".nativecrash" files found there are converted into the same form, and sendAllEventFromFiles
 * later replays and deletes them.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.SignatureHelper;
import com.bellano.bimx.hm.documentnavigation.PresentationController;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * This class has only static members to help log events over the net with
 * Google Analytics services and FlurryAnalytics services. Most part of this class relates
 * to Flurry Analytics.
 */
public class NetLogger {

	/**
	 * Stored by setUpAndStartLogging; no shown method reads it afterwards.
	 */
	private static Context mContext = null;

	/**
	 * Sequence number appended to every timeStamp; addFlurrySequence moves it through 1..999, so
	 * the first incremented event already carries 2.
	 */
	private static int FLURRY_SEQUENCE_NUMBER = 1;

	private static final boolean USE_GOOGLE_ANALYTICS = true;

	private static final boolean USE_GOOGLE_REMARKETING = false;

	private static final boolean USE_GOOGLE_CONVERSION = false;

	private static final boolean USE_FLURRY = true;

	/**
	 * Passed to GoogleAnalytics.setLocalDispatchPeriod, which takes the interval between local hit
	 * dispatches in seconds.
	 */
	private static final int GA_DISPATCH_PERIOD = 20;

	/**
	 * Property ID handed to newTracker; every Google Analytics hit from this class goes through
	 * the tracker built from it.
	 */
	private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";

	private static final String TAG = "NetLogger";

	/**
	 * Stays null until setUpAndStartLogging runs with Google Analytics enabled, which is why each
	 * send first checks it for null.
	 */
	private static Tracker mTracker = null;

	/**
	 * Set only by getFirstStartID: true when it had to create and store a new ID, false when it
	 * read an existing one.
	 */
	private static boolean mFirstStart = false;

	/**
	 * Gate flags for measureUsedIn3d, so each measure mode is reported at most once per opened
	 * hypermodel; HypermodelOpened clears both.
	 */
	private static boolean mMeasure2dUsedSinceLastHypermodelOpen = false;
	private static boolean mMeasure3dUsedSinceLastHypermodelOpen = false;

    /**
     * Exception parser that turns a throwable into a short one-line description instead of the
     * base parser's wording.
     */
    public static class AnalyticsExceptionParser extends StandardExceptionParser {
        public AnalyticsExceptionParser(Context context, Collection<String> additionalPackages) {
            super(context, additionalPackages);
        }

        @Override
        public String getDescription(String threadName, Throwable t) {
            // Describes the cause picked by the base parser's getCause, with that cause's best
            // stack frame, so the text names the inner exception rather than a wrapper around it.
            return getDescription(getCause(t), getBestStackTraceElement(getCause(t)), threadName);
        }

        @Override
        protected String getDescription(Throwable t, StackTraceElement element, String threadName) {
            final StringBuilder desc = new StringBuilder();

            desc.append(t.getClass().getSimpleName());
            if (element != null) {
                desc.append(String.format(" (@%s:%s:%s)", element.getClassName(), element.getMethodName(), element.getLineNumber()));
            }
            if (threadName != null) {
                desc.append(String.format(" {%s}", threadName));
            }

            return desc.toString();
        }
    }

    /**
     * Default uncaught-exception handler installed by setUpAndStartLogging; it reports the crash
     * to Flurry and then passes it on to the handler that was in place before.
     */
    static final class LogExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultUEH;

        public LogExceptionHandler(Context context) {
            // Captures whatever default handler exists at construction time, so it can be chained
            // to in uncaughtException; the context argument is not kept.
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        /**
         * Flattens the throwable and its whole cause chain into one call-stack string. Frames are
         * joined with "|", and each later throwable that has frames is preceded by "CausedBy:".
         * The string goes to the five-argument overload with the thread's ID and name and the
         * outermost throwable's class and message.
         */
        public static Map<String, String> composeEventParams(Thread thread, Throwable throwable) {
            final Map<String, String> params;

            final ArrayList<Throwable> exceptions = new ArrayList<Throwable>();
            final StringBuilder extraStackTraceBuilder = new StringBuilder();

            // The list works as a queue: each pass removes the head and appends its cause, so the
            // throwables are visited from outermost to innermost.
            exceptions.add(throwable);

            boolean isFirstException = true;
            while (exceptions.size() > 0) {
                final Throwable currentException = exceptions.remove(0);

                final StackTraceElement[] stackTraceElements = currentException.getStackTrace();

                // A throwable with an empty stack trace adds nothing and does not clear
                // isFirstException, but its cause is still followed below.
                if ((stackTraceElements != null) && (stackTraceElements.length > 0)) {
                    if (!isFirstException) {
                        extraStackTraceBuilder.append("CausedBy:");
                    }

                    for (final StackTraceElement element : currentException.getStackTrace()) {
                        extraStackTraceBuilder.append(element);
                        extraStackTraceBuilder.append("|");
                    }

                    isFirstException = false;
                }

                final Throwable cause = currentException.getCause();
                if (cause != null) {
                    exceptions.add(cause);
                }
            }

            // Stays null when no throwable in the chain had any frames, so the overload then adds
            // no CallStack keys.
            String extraStackTrace = null;
            if (extraStackTraceBuilder.length() > 0) {
                extraStackTrace = extraStackTraceBuilder.toString();
            }

            params = composeEventParams(thread.getId(), thread.getName(), throwable.getClass().getSimpleName(), throwable.getMessage(), extraStackTrace);

            return params;
        }

        /**
         * Builds the map that every crash event sends: one "MajorInfo" summary followed by the
         * call stack split into numbered chunks. The LinkedHashMap keeps the keys in insertion
         * order. Native crashes reach this overload directly with thread ID 0 and "native" as both
         * thread and class name.
         */
        public static Map<String, String> composeEventParams(long threadId, String threadName, String exceptionClassName, String exceptionMessage, String callstack) {
            final Map<String, String> params = new LinkedHashMap<String, String>();

            final StringBuilder mainLogData = new StringBuilder();
            final String separator = "; ";

            // Summary looks like "{ Class : X; Msg : m; ThreadId : 1; ThreadName : main; TS :
            // <timestamp> }". A null message or name is appended as the text "null" by
            // StringBuilder.
            mainLogData.append("{ ");

            mainLogData.append("Class : ");
            mainLogData.append(exceptionClassName);

            mainLogData.append(separator);
            mainLogData.append("Msg : ");
            mainLogData.append(exceptionMessage);

            mainLogData.append(separator);
            mainLogData.append("ThreadId : ");
            mainLogData.append(Long.valueOf(threadId).toString());

            mainLogData.append(separator);
            mainLogData.append("ThreadName : ");
            mainLogData.append(threadName);

            mainLogData.append(separator);
            mainLogData.append("TS : ");
            // The timestamp reads the current sequence number without advancing it, so a crash
            // shares its number with the last counted event.
            mainLogData.append(timeStamp());

            mainLogData.append(" }");

            params.put("MajorInfo", mainLogData.toString());

            // Splits the call stack into pieces of at most 250 characters under keys CallStack_0
            // to CallStack_7. Anything past 8 pieces, that is past 2000 characters, is dropped.
            if ((callstack != null) && (callstack.length() > 0)) {
                final int paramMaxLength = 250;
                final int paramMaxRepeat = 8;

                // Ceiling division. For a 600-character stack: 600 / 250 = 2, and the remainder
                // 100 adds 1, giving 3 fragments: 0–249, 250–499 and 500–599.
                final int fragmentCount = callstack.length() / paramMaxLength + (callstack.length() % paramMaxLength > 0 ? 1 : 0);
                for (int fragmentIndex = 0; (fragmentIndex < fragmentCount) && (fragmentIndex < paramMaxRepeat); ++fragmentIndex) {
                    final String fragment;
                    // Only the last fragment may be shorter, so it is cut at the string's end to
                    // avoid an index past the length.
                    if (fragmentIndex == fragmentCount - 1) {
                        fragment = callstack.substring(fragmentIndex * paramMaxLength, callstack.length());
                    } else {
                        fragment = callstack.substring(fragmentIndex * paramMaxLength, (fragmentIndex + 1) * paramMaxLength);
                    }
                    params.put("CallStack_" + fragmentIndex, fragment);
                }
            }

            return params;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {

            // Builds the parameters before delegating, so the Flurry event is queued even though
            // the next handler normally ends the process.
            final Map<String, String> params = composeEventParams(thread, throwable);

            // Goes straight to FlurryAgent, so this report is sent even when USE_FLURRY is false.
            FlurryAgent.logEvent("UncaughtException", params, true);

            // Chains to the earlier default handler so its normal crash handling still runs after
            // this report.
            if (defaultUEH != null) {
                defaultUEH.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * Native accessors for the events directory. getEventsPath supplies the folder that
     * writeEventFile writes to and that sendAllEventFromFiles scans.
     */
    public static native void setEventsPath(String path);

    public static native String getEventsPath();

    /**
     * Must be called before any other method here: it stores the context, starts Flurry, installs
     * the crash handler and creates the Google Analytics tracker.
     */
    public static void setUpAndStartLogging(Context context) {

        mContext = context;

        // Flurry options are set before FlurryAgent.init so they apply to the session it starts.
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);

        // The user ID is the hashed Android ID from getFlurryUserID and may be null when that ID
        // cannot be read.
        String flurryUserID = getFlurryUserID(context);
        FlurryAgent.setUserId(flurryUserID);
        FlurryAgent.init(context, "YOUR_FLURRY_API_KEY");

        // Replaces the process-wide default handler. The new handler keeps the previous default,
        // so repeated calls stack one LogExceptionHandler on top of another.
        Thread.setDefaultUncaughtExceptionHandler(new LogExceptionHandler(context));

        if (USE_GOOGLE_ANALYTICS) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            analytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
            mTracker = analytics.newTracker(GA_PROPERTY_ID);
        }
    }

    /**
     * Records a crash described only by a text line. A RuntimeException is created here, so the
     * stack trace reported is that of this call site. The event is written to an event file rather
     * than sent now, and sendAllEventFromFiles delivers it later.
     */
    public static void throwFromSignal(final String eventName, String exceptionLine) {
        final Throwable throwable = new RuntimeException(exceptionLine);
        final Map<String, String> params;

        params = LogExceptionHandler.composeEventParams(Thread.currentThread(), throwable);

        writeEventFile(eventName, params);
    }

    /**
     * Replays every stored ".event" file to Flurry and deletes each one that was sent. Native
     * crash files are first turned into event files, so they go out in the same pass. The calling
     * thread is blocked until a Flurry session is active.
     */
    public static void sendAllEventFromFiles() {

        try {
            // Polls every 100 ms without a time limit. An interrupt ends the wait early and the
            // method goes on anyway.
            while (!FlurryAgent.isSessionActive()) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String eventsPath = getEventsPath();
		// When the events path differs from this fixed directory, crash files still lying in that
		// directory are converted too. writeEventFile places the results under the current events
		// path, so the loop below sends them.
		if (!eventsPath.equals("/storage/emulated/0/Android/data/com.bellano.bimx/files/bimx_data/events")) {
			File oldDir = new File("/storage/emulated/0/Android/data/com.bellano.bimx/files/bimx_data/events");
			if (oldDir.exists()) {
				convertCrashFilesToEventFiles(oldDir);
			}
		}

        File dir = new File(eventsPath);
        // No events directory means nothing has been stored yet, so there is nothing to send.
        if (!dir.exists()) {
            return;
        }
        convertCrashFilesToEventFiles(dir);

        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                // lastIndexOf(...) > 0 accepts any name that contains ".event" after its first
                // character: "a.event" passes, while a file named just ".event" is skipped.
                if (file.getName().lastIndexOf(".event") > 0) {
                    try {
                        String filePath = file.getAbsolutePath();
                        FileInputStream fileInStream = new FileInputStream(filePath);
                        ObjectInputStream inStream = new ObjectInputStream(fileInStream);
                        // Reads in the same order writeEventFile writes: first the event name,
                        // then the parameter map.
                        String eventName = (String) inStream.readObject();
                        Map<String, String> params = (Map<String, String>) inStream.readObject();
                        inStream.close();
                        fileInStream.close();
                        FlurryAgent.logEvent(eventName, params, true);
                        // Deletes only after logEvent; a file that fails to read or cast stays in
                        // place and is tried again on the next call.
                        new File(filePath).delete();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Turns each ".nativecrash" file in dir into an event file via composeEventParams and
     * writeEventFile. Each converted crash file is deleted after all three of its fields are read.
     */
    private static void convertCrashFilesToEventFiles(File dir) {

        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                if (file.getName().lastIndexOf(".nativecrash") > 0) {
                    String eventName = null;
                    String crashMessage = null;
                    String crashCallStack = null;

                    // each field is a little-endian length followed by that many UTF-8 bytes
                    try {
                        String filePath = file.getAbsolutePath();

                        FileInputStream fileInStream = new FileInputStream(filePath);

                        // A four-byte buffer in little-endian order; bytes 05 00 00 00, for
                        // example, decode to a length of 5.
                        ByteBuffer lengthBuffer = ByteBuffer.allocate(Integer.SIZE / 8);
                        lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        fileInStream.read(lengthBuffer.array());
                        int length = lengthBuffer.getInt();
                        byte[] data = new byte[length];
                        fileInStream.read(data);
                        eventName = new String(data, "UTF-8");

                        lengthBuffer = ByteBuffer.allocate(Integer.SIZE / 8);
                        lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        fileInStream.read(lengthBuffer.array());
                        length = lengthBuffer.getInt();
                        data = new byte[length];
                        fileInStream.read(data);
                        crashMessage = new String(data, "UTF-8");

                        lengthBuffer = ByteBuffer.allocate(Integer.SIZE / 8);
                        lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        fileInStream.read(lengthBuffer.array());
                        length = lengthBuffer.getInt();
                        data = new byte[length];
                        fileInStream.read(data);
                        crashCallStack = new String(data, "UTF-8");

                        fileInStream.close();
                        // Deleted only after all three fields are read; an IOException leaves the
                        // crash file for a later attempt.
                        file.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // An exception part way through leaves later fields null, and then no event is
                    // written for that file.
                    if ((eventName != null) && (crashMessage != null) && (crashCallStack != null)) {
                        final Map<String, String> params = LogExceptionHandler.composeEventParams(0, "native", "native", crashMessage, crashCallStack);
                        writeEventFile(eventName, params);
                    }
                }
            }
        }
    }

    /**
     * Stores one event as a uniquely named ".event" file in the events directory using Java
     * serialization. The write order here must match the read order in sendAllEventFromFiles. The
     * random UUID name stops events from overwriting each other.
     */
    private static void writeEventFile(final String eventName, final Map<String, String> params) {
        try {
            final String fileName = UUID.randomUUID().toString() + ".event";
            final String dirName = getEventsPath();
            // Creates the events directory first, since it may not exist yet on first use.
            BXHelper.CreateFolder(dirName);
            String fullPath = dirName + "/" + fileName;
            FileOutputStream outStream = new FileOutputStream(fullPath);
            ObjectOutputStream out = new ObjectOutputStream(outStream);

            out.writeObject(eventName);
            out.writeObject(params);

            out.close();
            outStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a persistent install ID kept in the app-private file "BimxFlurryID" and sets
     * mFirstStart as a side effect. If the file exists and holds a UUID, that UUID is returned and
     * mFirstStart becomes false. If the file is missing or empty, a new random UUID is written and
     * returned and mFirstStart becomes true. The result is null only if both reading and writing
     * fail.
     */
    private static String getFirstStartID(Context context) {
        String result = null;
        String filename = "BimxFlurryID";

        FileInputStream stream = null;
        try {
            stream = context.openFileInput(filename);
            ArrayList<Byte> byteList = new ArrayList<Byte>();
            int readByte = -1;
            // Reads byte by byte into a list and decodes it as UTF-8 through Strings.fromUTF8
            // before parsing it as a UUID.
            while ((readByte = stream.read()) != -1) {
                byteList.add((byte) readByte);
            }
            if (byteList.size() > 0) {
                result = UUID.fromString(Strings.fromUTF8(byteList)).toString();
            }

            // Reached whenever the file opens and reads without an IOException, even when it is
            // empty; the creation branch below then sets mFirstStart back to true.
            mFirstStart = false;

        } catch (FileNotFoundException ex) {
            // no ID stored yet, a new one is created below
        } catch (IOException ex) {
            XLog.e("Launcher.setUpAndStartFlurry", "read flurry ID throws IOException! exception: " + ex.toString());
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
                XLog.e("Launcher.setUpAndStartFlurry", "close after read flurry ID throws IOException! exception: " + ex.toString());
            }
        }

        // Null here means no stored ID was found, so a new one is created and saved with
        // MODE_PRIVATE.
        if (result == null) {
            FileOutputStream outputStream = null;

            try {
                outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                UUID uuid = UUID.randomUUID();
                outputStream.write(uuid.toString().getBytes("UTF-8"));
                result = uuid.toString();
                mFirstStart = true;

            } catch (FileNotFoundException ex) {
                XLog.e("Launcher.setUpAndStartFlurry", "write flurry ID throws FileNotFoundException! exception: " + ex.toString());
            } catch (UnsupportedEncodingException ex) {
                XLog.e("Launcher.setUpAndStartFlurry", "write flurry ID throws UnsupportedEncodingException! exception: " + ex.toString());
            } catch (IOException ex) {
                XLog.e("Launcher.setUpAndStartFlurry", "write flurry ID throws IOException! exception: " + ex.toString());
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException ex) {
                    XLog.e("Launcher.setUpAndStartFlurry", "close after write flurry ID throws IOException! exception: " + ex.toString());
                }
            }
        }

        return result;
    }

    /**
     * Returns an identifier for this device derived from the Android ID.
     *
     * @param context Context
     * @return a hex SHA-1 hash of the Android ID, <b>null</b> if couldn't obtain the ID.
     */
    private static String getFlurryUserID(Context context) {
        // Reads the Android ID, encodes it as UTF-8, hashes it with SignatureHelper.sha1 and turns
        // the digest into lowercase hex with BXHelper. Any failure is logged and null is returned.
        String result = null;
        String androidID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        if (androidID != null) {
            byte[] bytes = {};
            try {
                bytes = androidID.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                XLog.e(TAG, "Error while trying to generate Flurry User ID. Error while converting the " +
                        "Android ID string to byte array.");
                e.printStackTrace();
            }
            if (bytes != null) {
                result = BXHelper.bytesToHexStringLowerCase(SignatureHelper.sha1(bytes));
            }
            else {
                XLog.e(TAG, "Error while trying to generate Flurry User ID. Error while converting the " +
                        "Android ID string to byte array.");
            }
        }
        else {
            XLog.e(TAG, "Error while trying to generate Flurry User ID, couldn't retrieve Android ID.");
        }

        return result;
    }

    /**
     * Sends the first-launch events when getFirstStartID reports a newly created ID. mFirstStart
     * is cleared first so that only the call below can set it. Both the Google Analytics hit and
     * the Flurry "BIMxFirstStart" event sit inside the USE_GOOGLE_ANALYTICS branch.
     */
    public static void appLauncherWithOptions(Context context) {
        mFirstStart = false;

        // Called for its side effect on mFirstStart; the returned ID itself is not used here.
        String val = getFirstStartID(context);
        if (USE_GOOGLE_ANALYTICS) {
            if (mTracker == null) {
                XLog.e(TAG, "Error while initalizing GAI");
            }
            else {
                mTracker.setScreenName("Startup Screen");
            }
            if (mFirstStart) { // application is freshly installed
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("BIMxStore")
                            .setAction("BIMxFreeDownload")
                            .setLabel("BIMxFirstStart")
                            .build());
                }
                addFlurrySequence();
                Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
                flurryEvent.put("TS", timeStamp());

                FlurryLogEvent("BIMxFirstStart", flurryEvent);
            }
        }
    }

    /**
     * Shared path for every event method in this class. It does nothing when USE_FLURRY is false;
     * otherwise it logs the event to Flurry with the timed flag set.
     */
    public static void FlurryLogEvent(String event, Map<String, String> eventParams) {
        if (!USE_FLURRY) {
            return;
        }

        FlurryAgent.logEvent(event, eventParams, true);
    }

    /**
     * Increments the sequence before timeStamp, so this event gets its own number; most event
     * methods below follow the same pattern.
     */
    public static void purchaseAlertForModel(String modelType) {
        addFlurrySequence();
        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("becauseOf", modelType);

        FlurryLogEvent("BIMxPurchaseAlert", flurryEvent);
    }

    /**
     * Sends a Google Analytics store hit when a tracker exists, then a Flurry event. The
     * transaction date is sent in epoch milliseconds, so transaction must not be null.
     */
    public static void allModelPurchasedProductArrived(Date transaction, Context context) {
        if (USE_GOOGLE_ANALYTICS) {
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("BIMxStore")
                        .setAction("BIMxShopAllModels")
                        .setLabel("BIMxShopAllModels")
                        .build());
            }
        }
        addFlurrySequence();
        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("transactionDate", String.valueOf(transaction.getTime()));

        FlurryLogEvent("BIMxShopAllModels", flurryEvent);
    }

    /**
     * Like allModelPurchasedProductArrived, with the model name and cloud folder added; a folderID
     * of 0 or below is sent as "-nil-", so 17 becomes "17" and 0 becomes "-nil-".
     */
    public static void shareOneModelPurchasedProductArrived(Date transaction, Context context, String modelName, int folderID) {
        XLog.d(TAG, "shareOneModelPurchasedProductArrived (): modelName='" + modelName + "', transactionDate='" + transaction + "'");
        if (USE_GOOGLE_ANALYTICS) {
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("BIMxStore")
                        .setAction("BIMxShopTrShare")
                        .setLabel("BIMxShopTrShare")
                        .build());
            }
        }
        addFlurrySequence();
        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("transactionDate", String.valueOf(transaction.getTime()));
        flurryEvent.put("ModelName", modelName);
        flurryEvent.put("cloudFolderID", folderID > 0 ? Integer.toString(folderID) : "-nil-");

        FlurryLogEvent("BIMxShopTrShare", flurryEvent);
    }

    /**
     * Builds the event timestamp: UTC time as "yyyy-MM-dd HH:mm:ss.SSS" with the sequence number
     * padded to four digits and appended with no separator. A sequence number of 42, for example,
     * adds "0042" straight after the milliseconds. The counter is only read here; callers advance
     * it with addFlurrySequence.
     */
    private static String timeStamp() {
        XLog.d(TAG, "timeStamp");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Calendar calendar = Calendar.getInstance();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));  // Sets Timezone to UTC time
        String timestamp = sdf.format(calendar.getTime()); // Display format of UTC time
        String sequencenumberString = String.valueOf(FLURRY_SEQUENCE_NUMBER);

        // Left-pads with zeros; values never exceed 999, so every result is exactly four digits.
        while (sequencenumberString.length() < 4) {
            sequencenumberString = "0" + sequencenumberString;
        }
        timestamp = timestamp + sequencenumberString;
        return timestamp;
    }

    /**
     * Advances the shared sequence number and wraps it: 998 becomes 999, and 999 goes back to 1.
     */
    private static void addFlurrySequence() {
        if (FLURRY_SEQUENCE_NUMBER == 999) {
            FLURRY_SEQUENCE_NUMBER = 1;
        }
        else {
            FLURRY_SEQUENCE_NUMBER++;
        }
    }

    /**
     * Sends free developer text under the "NL" key as event "BIMxDevLog".
     */
    public static void netLog(String text) {
        addFlurrySequence();
        XLog.d(TAG, "netLog");

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("NL", text);

        FlurryLogEvent("BIMxDevLog", flurryEvent);

    }

    /**
     * Reports a restore of purchases; the date is sent as epoch milliseconds, so it must not be
     * null.
     */
    public static void restoreProductArrived(Date date) {
        addFlurrySequence();
        XLog.d(TAG, "restoreProductArrived");

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("originalDate", String.valueOf(date.getTime()));

        FlurryLogEvent("BIMxShopRestorePurchases", flurryEvent);
    }

    /**
     * A null modelName is sent as "-nil-". Unlike the share events, folderID is always sent as a
     * number, including 0 and negative values.
     */
    public static void applyTicket(String kind, String modelName, int folderID) {
        addFlurrySequence();
        XLog.d(TAG, "applyTicket");

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("validity", kind);
        modelName = modelName == null ? "-nil-" : modelName;
        flurryEvent.put("modelName", modelName);
        flurryEvent.put("folderID", String.format("%d", folderID));

        FlurryLogEvent("BIMxActivateSharedModel", flurryEvent);
    }

    /**
     * Null modelName and cloudURL become "-nil-", and a folderID of 0 or below becomes "-nil-";
     * reason is put as given.
     */
    public static void shareFatalError(String reason, String modelName, String cloudURL, int folderID) {
        addFlurrySequence();
        XLog.d(TAG, "shareFatalError");

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("cause", reason);

        modelName = modelName == null ? "-nil-" : modelName;
        flurryEvent.put("modelName", modelName);

        cloudURL = cloudURL == null ? "-nil-" : cloudURL;
        flurryEvent.put("cloudURL", cloudURL);

        flurryEvent.put("cloudFolderID", folderID > 0 ? Integer.toString(folderID) : "-nil-");

        FlurryLogEvent("BIMxShareFatalError", flurryEvent);
    }

    /**
     * Same parameters and null handling as shareFatalError, logged under "BIMxShareWarning".
     */
    public static void shareWarning(String reason, String modelName, String cloudURL, int folderID) {
        addFlurrySequence();
        XLog.d(TAG, "shareWarning");

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("cause", reason);

        modelName = modelName == null ? "-nil-" : modelName;
        flurryEvent.put("modelName", modelName);

        cloudURL = cloudURL == null ? "-nil-" : cloudURL;
        flurryEvent.put("cloudURL", cloudURL);

        flurryEvent.put("cloudFolderID", folderID > 0 ? Integer.toString(folderID) : "-nil-");

        FlurryLogEvent("BIMxShareWarning", flurryEvent);
    }

    /**
     * Reports a certificate warning for a host; a null hostname is sent as "-nil-".
     */
    public static void selfSignedCertWarning(String hostname) {
        addFlurrySequence();
        XLog.d(TAG, "certWarning");

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        hostname = hostname == null ? "-nil-" : hostname;
        flurryEvent.put("hostName", hostname);

        FlurryLogEvent("BIMxCertWarning", flurryEvent);
    }

    /**
     * Sends the three print options as given under event "Print".
     */
    public static void print(String fromView, String areaMode, String scaleMode) {
        addFlurrySequence();
        XLog.d(TAG, "print");

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());

        flurryEvent.put("FromView", fromView);
        flurryEvent.put("AreaMode", areaMode);
        flurryEvent.put("ScaleMode", scaleMode);

        FlurryLogEvent("Print", flurryEvent);
    }

    /**
     * Reports measuring at most once per mode between hypermodel openings. For example, the calls
     * 3d, 3d, 2d send two events, and HypermodelOpened clears both flags.
     */
    public static void measureUsedIn3d(boolean is3d) {
        if (is3d) {
            if (!mMeasure3dUsedSinceLastHypermodelOpen) {
                addFlurrySequence();

                Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
                flurryEvent.put("TS", timeStamp());
                flurryEvent.put("MeasureMode", "3d");
                FlurryLogEvent("Measure", flurryEvent);

                mMeasure3dUsedSinceLastHypermodelOpen = true;
            }
        }
        else {
            if (!mMeasure2dUsedSinceLastHypermodelOpen) {
                addFlurrySequence();

                Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
                flurryEvent.put("TS", timeStamp());
                flurryEvent.put("MeasureMode", "2d");
                FlurryLogEvent("Measure", flurryEvent);

                mMeasure2dUsedSinceLastHypermodelOpen = true;
            }
        }
    }

    /**
     * Sends "from3d" or "from2d" under "From"; relevantsOpenedin3d does the same under
     * "RelevantsOpen".
     */
    public static void historyOpenedin3d(boolean is3d) {
        String from = is3d ? "from3d" : "from2d";

        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("From", from);

        FlurryLogEvent("HistoryOpen", flurryEvent);
    }

    public static void relevantsOpenedin3d(boolean is3d) {
        String from = is3d ? "from3d" : "from2d";

        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("From", from);

        FlurryLogEvent("RelevantsOpen", flurryEvent);
    }

    /**
     * Sends "YES" or "NO" for whether the tip was shown.
     */
    public static void weeklyTipHashChanged(boolean showed) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());

        String showedText = showed ? "YES" : "NO";
        flurryEvent.put("Showed", showedText);

        FlurryLogEvent("BIMxTip", flurryEvent);
    }

    /**
     * Sends the start-up event with the install ID, model counts, Android API level, language,
     * locale and notification state. getFirstStartID may create the ID here and also updates
     * mFirstStart.
     */
    public static void appStart(String app, int hypermodelCount, int count3d, Context context, boolean notificationsEnabled) {
        addFlurrySequence();
        XLog.d(TAG, "appStart");

        String sdkVersion = Build.VERSION.SDK;
        String language = Locale.getDefault().getLanguage();
        String localeString = Locale.getDefault().toString();
        String val = getFirstStartID(context);

        // Stores the same install ID on the application object so it is available outside this
        // class.
        BaseApplication app2 = BaseApplication.getInstance();
        app2.setFlurryID(val);

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("App", app);
        flurryEvent.put("FSId", val);
        flurryEvent.put("n3D", String.valueOf(count3d));
        flurryEvent.put("nHM", String.valueOf(hypermodelCount));
        flurryEvent.put("TS", timeStamp());
        // Example value: API level "23", language "en" and locale "en_US" give "23 en en_US".
        flurryEvent.put("Android", sdkVersion + " " + language + " " + localeString);

        String notifEnabledText = notificationsEnabled ? "Enabled" : "Disabled";
        flurryEvent.put("Notificaion", notifEnabledText);

        FlurryLogEvent("AppStart", flurryEvent);
    }

    /**
     * Does not call addFlurrySequence, so its timestamp repeats the number of the previous counted
     * event.
     */
    public static void cardboardOpenSuccess(boolean success, int favoriteItems, int galleryItems) {
        String loadSuccess = success ? "YES" : "NO";
        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("LoadSuccess", loadSuccess);
        flurryEvent.put("FavoriteCount", Integer.toString(favoriteItems));
        flurryEvent.put("GaleryitemCount", Integer.toString(galleryItems));

        FlurryLogEvent("CardboardOpen", flurryEvent);
    }

    /**
     * No sequence increment either; the URL is sent exactly as given.
     */
    public static void architectCreditURLOpened(String creditURL) {

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("URL", creditURL);

        FlurryLogEvent("ArchitectCreditURLOpen", flurryEvent);
    }

    /**
     * Join, JoinFailed and Leave share the project and server keys; only JoinFailed adds the
     * error.
     */
    public static void joinedTo(String project, String server) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("project", project);
        flurryEvent.put("server", server);

        FlurryLogEvent("Join", flurryEvent);
    }

    public static void joinFailedTo(String project, String server, String error) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("project", project);
        flurryEvent.put("server", server);
        flurryEvent.put("error", error);

        FlurryLogEvent("JoinFailed", flurryEvent);
    }

    public static void leftFrom(String project, String server) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("project", project);
        flurryEvent.put("server", server);

        FlurryLogEvent("Leave", flurryEvent);
    }

    public static void HelpRequestedFrom(final String from) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("from", from);

        FlurryLogEvent("HelpRequested", flurryEvent);
    }

    /**
     * Any presentation type other than Favorite is reported as "Gallery".
     */
    public static void presentationStarted(PresentationController.BookmarkItemType presentationType, int visibleStaticItemCount, int visibleMovieIemCount) {
        addFlurrySequence();

        String type = (presentationType == PresentationController.BookmarkItemType.Favorite) ? "Favorites" : "Gallery";
        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("Type", type);
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("VisibleStaticItemCount", Integer.toString(visibleStaticItemCount));
        flurryEvent.put("VisibleMovieItemCount", Integer.toString(visibleMovieIemCount));

        FlurryLogEvent("PresentationStarted", flurryEvent);
    }

    /**
     * Besides reporting the opening, this starts a new measure window: clearing both flags lets
     * measureUsedIn3d report each mode again.
     */
    public static void HypermodelOpened(final String source, final String folderID, final String license, final String pubdate, final String architectCredit) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("Source", source);
        flurryEvent.put("FolderID", folderID);
        flurryEvent.put("License", license);
        flurryEvent.put("PubDate", pubdate);
        flurryEvent.put("ArchitectCredit", architectCredit);
        FlurryLogEvent("HyperModelOpened", flurryEvent);

        mMeasure2dUsedSinceLastHypermodelOpen = false;
        mMeasure3dUsedSinceLastHypermodelOpen = false;

    }

    public static void ExternalLinkOpened(int num3DLinks, int num2DLinks, boolean hasCameraPosition) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("NumOf3Ds", Integer.toString(num3DLinks));
        flurryEvent.put("NumOf2Ds", Integer.toString(num2DLinks));
        flurryEvent.put("HasCameraPosition", hasCameraPosition ? "YES" : "NO");
        FlurryLogEvent("ExternalLinkOpened", flurryEvent);
    }

    /**
     * Ignores a null file. It uses a TreeMap, so the keys are sent in sorted order, and it adds no
     * timestamp or sequence number.
     */
    public static void sendOpenFileEventStart(File file) {
        if (file == null) {
            return;
        }
        Map<String, String> params = new TreeMap<String, String>();
        params.put("fileName", file.getName());
        params.put("fileSize", Long.toString(file.length()));
        FlurryLogEvent("OpenFile", params);
    }


    /**
     * Sends the caller, source and license values as given.
     */
    public static void StoreRequested(String calledFrom, String source, String licensed) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("CalledFrom", calledFrom);
        flurryEvent.put("Source", source);
        flurryEvent.put("License", licensed);
        FlurryLogEvent("StoreRequested", flurryEvent);
    }

    public static void StoreItemOpened(String item) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("item", item);
        FlurryLogEvent("StoreItemOpened", flurryEvent);
    }

    /**
     * Logs the button, result and model name locally before sending them to Flurry.
     */
    public static void StoreBuyClicked(String button, String result, String modelName) {
        XLog.d(TAG, "StoreBuyClicked (): button='" + button + "', result='" + result + "', modelName='" + modelName + "'");
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("Button", button);
        flurryEvent.put("Result", result);
        flurryEvent.put("ModelName", modelName);
        FlurryLogEvent("StoreBuyClicked", flurryEvent);
    }

    /**
     * Both values are sent as given under event "PurchasedSingleModels".
     */
    public static void VerifiedSingleModels(String validsPerAll, String list) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("ValidsPerAll", validsPerAll);
        flurryEvent.put("List", list);
        FlurryLogEvent("PurchasedSingleModels", flurryEvent);
    }

    public static void SurveyWithID(String surveyID, String result) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("SurveyID", surveyID);
        flurryEvent.put("Result", result);
        FlurryLogEvent("SurveyResult", flurryEvent);
    }

    public static void SocialShare(String fromView, String shareType, String completed) {
        addFlurrySequence();

        Map<String, String> flurryEvent = new LinkedHashMap<String, String>();
        flurryEvent.put("TS", timeStamp());
        flurryEvent.put("FromView", fromView);
        flurryEvent.put("ShareType", shareType);
        flurryEvent.put("Completed", completed);
        FlurryLogEvent("SocialShare", flurryEvent);
    }

    private static String getSchemeAndHostPartOfUrl(String urlString) {
        String result = null;
        try {
            URL url = new URL(urlString);
            String scheme = url.getProtocol();
            String host = url.getHost();

            if ((scheme != null) && (host != null)) {
                result = scheme + "://" + host;
            }
            else if (scheme != null) {
                result = scheme;
            }
            else if (host != null) {
                result = host;
            }
        }
        catch (MalformedURLException e) {
            Log.e("EXT", e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Lists, comma-separated, which of seven fixed "$(name)" placeholders appear in the URL,
     * compared case-insensitively. The order follows the checks below, not their place in the URL:
     * a URL with "$(ZONE_ID)" before "$(elem_id)" gives "elem_id,zone_id". The result is null when
     * none appear.
     */
    private static String getUsedVariablesInUrl(String urlString) {
        String result = "";
        ArrayList<String> foundVariables = new ArrayList<String>();

        if (urlString.toLowerCase().contains("$(element_guid)")) {
            foundVariables.add("element_guid");
        }
        if (urlString.toLowerCase().contains("$(elem_id)")) {
            foundVariables.add("elem_id");
        }
        if (urlString.toLowerCase().contains("$(zone_id)")) {
            foundVariables.add("zone_id");
        }
        if (urlString.toLowerCase().contains("$(zone_name)")) {
            foundVariables.add("zone_name");
        }
        if (urlString.toLowerCase().contains("$(hyper_model_name)")) {
            foundVariables.add("hyper_model_name");
        }
        if (urlString.toLowerCase().contains("$(project_id)")) {
            foundVariables.add("project_id");
        }
        if (urlString.toLowerCase().contains("$(project_name)")) {
            foundVariables.add("project_name");
        }

        // Adds a comma before every name except the first.
        for (String variable: foundVariables) {
            if (result.length() > 0) {
                result += "," + variable;
            }
            else {
                result += variable;
            }
        }

        if (result.length() <= 0) {
            result = null;
        }

        return result;
    }

    /**
     * Reports use of a named extension point as event "ExtUsedExtensionPoint-<name>". Only the
     * scheme and host of the URL are sent when they can be parsed, along with the placeholder
     * names found in it. A null name sends nothing, and null or empty parts are left out of the
     * map.
     */
    public static void extUsedExtensionPoint(final String extensionPointName, final String URL, String presentationStyle) {
        if (extensionPointName == null) {
            return;
        }
        String hostAndScheme = (URL != null) ? getSchemeAndHostPartOfUrl(URL) : null;

        String usedVariables = (URL != null) ? getUsedVariablesInUrl(URL) : null;

        Map<String, String> extensionPointUsedParams = new LinkedHashMap<String, String>();
        if (hostAndScheme != null) {
            extensionPointUsedParams.put("Url", hostAndScheme);
        }
        else if (URL != null) {
            extensionPointUsedParams.put("Url", URL);
        }
        if (usedVariables != null) {
            extensionPointUsedParams.put("Variables", usedVariables);
        }
        if (presentationStyle != null) {
            extensionPointUsedParams.put("PresentationStyle", presentationStyle);
        }
        extensionPointUsedParams.put("TS", timeStamp());

        String internalExtensionPointId = "ExtUsedExtensionPoint-" + extensionPointName;
        FlurryLogEvent(internalExtensionPointId, extensionPointUsedParams);

        XLog.d(TAG, internalExtensionPointId + ", param=" + extensionPointUsedParams);
    }

    /**
     * Reports a loaded extension with Completed "YES". A null title omits the Name key, while a
     * null developerId is sent as an empty string.
     */
    public static void extLoadedExtension(final String title, final String developerId, boolean isEncoded) {

        Map<String, String> extensionLoadedParams = new LinkedHashMap<String, String>();
        if (title != null) {
            extensionLoadedParams.put("Name", title);
        }
        if (developerId != null) {
            extensionLoadedParams.put("DeveloperId", developerId);
        }
        else {
            extensionLoadedParams.put("DeveloperId", "");
        }
        extensionLoadedParams.put("TS", timeStamp());
        extensionLoadedParams.put("Completed", "YES");
        extensionLoadedParams.put("Encoded", isEncoded ? "YES" : "NO");

        FlurryLogEvent("ExtLoadedExtension", extensionLoadedParams);

        XLog.d(TAG, "ExtLoadedExtension, param=" + extensionLoadedParams);
    }

    /**
     * Uses the same event name and keys as extLoadedExtension, but with Completed "NO" and no
     * Encoded key, so the two cases are told apart only by Completed.
     */
    public static void extNotInstalledExtension(final String title, final String developerId) {

        String title2 = title;
        String developerId2 = developerId;

        Map<String, String> extensionLoadedParams = new LinkedHashMap<String, String>();
        if (title2 != null) {
            extensionLoadedParams.put("Name", title2);
        }
        if (developerId2 != null) {
            extensionLoadedParams.put("DeveloperId", developerId2);
        }
        else {
            extensionLoadedParams.put("DeveloperId", "");
        }
        extensionLoadedParams.put("TS", timeStamp());
        extensionLoadedParams.put("Completed", "NO");

        FlurryLogEvent("ExtLoadedExtension", extensionLoadedParams);

        XLog.d(TAG, "ExtLoadedExtension, param=" + extensionLoadedParams);
    }
}
