/*
 * Runs blocking HTTP requests and reports the results to native logging hooks. executeTask runs
 * the request on a worker thread that it joins at once, and stores the status, headers, body and
 * an error flag in a CommunicationStorage. With ServerTrust, HTTPS connections use a socket
 * factory that accepts a server only if its host is in a list serialized in app storage. On a
 * certificate rejection the user is asked through a broadcast, and the request is retried if the
 * user accepts. Static BaseActivity flags carry the answer back to the waiting thread.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.BaseApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Network {
    /**
     * Guards the step that resets the alert flags and looks up the host list, and later the step
     * that saves an accepted host.
     */
    private static final Object _sync = new Object();

    public enum AuthenticationMethods {
        None, ServerTrust
    }

    public static boolean IsAppInBackground() {
        return !BaseApplication.getInstance().isApplicationInForeground();
    }
    
    /**
     * Any exception while querying ConnectivityManager gives false.
     */
    public static boolean IsNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseApplication.getInstance().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // if no network is available networkInfo will be null, otherwise check if we are connected
            result = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        } catch (Throwable ex) {
            result = false;
        }

        return result;
    }

    /**
     * Holds the result of one request. The worker thread writes it, and the caller of executeTask
     * reads it after the join.
     */
    public static class CommunicationStorage {
        private int _reqIndex;
        private boolean _handle503Retry; // if true -> status code 503 is accepted as well
        int _statusCode;
        HashMap<String, String> _headers;
        byte[] _body;
        boolean _failedWithError;
        private AuthenticationMethods _authMethod;

        /**
         * _headers and _body stay null until a response supplies them, so their getters can return
         * null.
         */
        public CommunicationStorage(boolean handle503Retry, int reqIndex, AuthenticationMethods authMethod) {
            this._handle503Retry = handle503Retry;
            this._reqIndex = reqIndex;
            this._authMethod = authMethod;
            this._statusCode = 0;
            this._failedWithError = false;
        }

        /**
         * Joins multiple values of one header with ';' and skips entries with an empty name or
         * value, which drops the status line that HttpURLConnection reports under a null key.
         * Returns whether the body should be read. Example: a 503 with handle503Retry false
         * returns false, and executeTask then records an error without reading the body.
         */
        public boolean storeAndLogHeader(HttpURLConnection conn) throws IOException {
            this._statusCode = conn.getResponseCode();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // Created inside the loop, so it stays null if there are no header entries at all.
                if (this._headers == null) {
                    this._headers = new HashMap<String, String>();
                }
                String headerKey = entry.getKey();
                String headerValues = (entry.getValue() == null || entry.getValue().size() <= 0) ? null : TextUtils.join(";", entry.getValue());
                if (!TextUtils.isEmpty(headerKey) && !TextUtils.isEmpty(headerValues)) {
                    this._headers.put(headerKey, headerValues);
                }
            }
            Network.CommunicationStorage.logHeader(this._reqIndex, conn.getURL().toString(), this._statusCode, this._headers);
            return (this._handle503Retry && this._statusCode == 503) || this._statusCode == 200;
        }

        /**
         * A null or empty payload keeps the earlier _body, but logData is called every time.
         */
        public void storeAndLogData(byte[] data) {
            if (data != null && data.length > 0) {
                this._body = data;
            }
            Network.CommunicationStorage.logData(this._reqIndex, this._body);
        }

        /**
         * A null exception, passed when the status was rejected, logs an empty string. In both
         * cases the request is marked as failed.
         */
        public void handleError(Exception e) {
            String stackTrace = "";
            if (e != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos);
                e.printStackTrace(ps);
                ps.close();
                stackTrace = baos.toString();
            }
            Network.CommunicationStorage.logError(stackTrace);
            this._failedWithError = true;
        }

        public int getStatusCode() {
            return this._statusCode;
        }

        public HashMap<String, String> getHeaders() {
            return this._headers;
        }

        public byte[] getBody() {
            return this._body;
        }

        public boolean isFailedWithError() {
            return this._failedWithError;
        }

        private static native void logHeader(int reqIndex, String url, int respStatusCode, HashMap<String, String> respHeaders);

        private static native void logData(int reqIndex, byte[] receivedData);

        private static native void logError(String err);
    }

    /**
     * The caller blocks because the worker thread is joined at once, and every outcome is written
     * into storage. The loop repeats only when the user accepts a certificate rejection under
     * ServerTrust. By then the host has been stored, so the next handshake passes.
     */
    public static void executeTask(final String urlRequest, final String method, final HashMap<String, String> headersToAdd, final byte[] dataToSend,
            final Network.CommunicationStorage storage) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean processAgain = true;
                while (processAgain) {
                    // Cleared at the start of each pass, so only the continue after the user's
                    // acceptance starts another pass.
                    processAgain = false;
                    String host = null;
                    try {
                        // try to execute the http request
                        URL url = new URL(urlRequest);
                        // Declared outside the inner try so the catch block can use the host for
                        // the prompt.
                        host = url.getHost();
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        try {
                            // The factory is installed only on HTTPS connections. A plain http URL
                            // goes ahead unchanged.
                            switch (storage._authMethod) {
                            case ServerTrust:
                                if (conn instanceof HttpsURLConnection) {
                                    HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                                    httpsConn.setSSLSocketFactory(createSelfSignedCertificateSSLSocketFactory(host));
                                }
                                break;
                            case None:
                                break;
                            default:
                                break;
                            }
                            // The method and headers must be set before initRequestBody calls
                            // getOutputStream, which connects. HttpURLConnection rejects changes
                            // to them once connected.
                            conn.setRequestMethod(method);
                            initRequestHeaders(conn, headersToAdd);

                            initRequestBody(conn, dataToSend);
                            conn.connect();
                            // A rejected status records an error with no exception and skips the
                            // body. The finally block still disconnects.
                            if (!storage.storeAndLogHeader(conn)) {
                                storage.handleError(null);
                                return;
                            }
                            // For codes of 400 and above, getInputStream throws, so a 503 body is
                            // read from the error stream. A 503 gets this far only when
                            // handle503Retry is set.
                            InputStream is = storage.getStatusCode() == 503 ? conn.getErrorStream() : conn.getInputStream();
                            byte[] receivedData = is != null ? readResponse(is) : null;
                            storage.storeAndLogData(receivedData);
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    } catch (IOException e) {
                        // Only a handshake failure caused by a CertificateException, such as the
                        // one checkServerTrusted throws for an unlisted host, leads to the prompt.
                        // All other IO errors are recorded straight away.
                        if (e instanceof SSLHandshakeException) {
                            if (e.getCause() instanceof CertificateException) {
                                switch (storage._authMethod) {
                                case ServerTrust:
                                    NetLogger.selfSignedCertWarning(host);
                                    // The continue skips handleError, so an accepted retry leaves
                                    // the failure flag unset. A declined prompt falls through to
                                    // record the error.
                                    if (!TextUtils.isEmpty(host) && showSelfSignedCertTrustAlert(host)) {
                                        processAgain = true;
                                        continue;
                                    }
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        storage.handleError(e);
                    } catch (KeyManagementException | NoSuchAlgorithmException e) {
                        storage.handleError(e);
                    }
                }
            }
        });
        thread.start();
        // The join makes the worker's writes to storage visible to the caller. If the wait is
        // interrupted, executeTask returns while the request may still be running.
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static void initRequestHeaders(HttpURLConnection conn, HashMap<String, String> headersToAdd) {
        if (headersToAdd != null) {
            for (Iterator<String> it = headersToAdd.keySet().iterator(); it.hasNext();) {
                String headerKey = it.next();
                conn.addRequestProperty(headerKey, headersToAdd.get(headerKey));
            }
        }
    }

    /**
     * Fixed-length streaming requires the exact byte count before writing. Null or empty data
     * sends no body.
     */
    private static void initRequestBody(HttpURLConnection conn, byte[] dataToSend) throws IOException {
        if (dataToSend != null && dataToSend.length > 0) {
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(dataToSend.length);
            conn.setRequestProperty("Content-Length", Integer.toString(dataToSend.length));
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(dataToSend);
            os.flush();
        }
    }

    /**
     * Copies the stream into memory in 1 MiB chunks until end of stream, so the whole body is held
     * in one array.
     */
    private static byte[] readResponse(InputStream is) throws IOException {
        byte[] retData = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 1024];
            int read = 0;
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }
            baos.flush();
            retData = baos.toByteArray();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException logOrIgnore) {
                }
            }
        }
        return retData;
    }

    /**
     * Every read and write of the host list uses this one fixed path in the app's private files
     * directory.
     */
    private static String pathOfTrustedTWServerURLsConfig() {
        return BaseApplication.getInstance().getFilesDir().getAbsolutePath() + "/trustedTWServerURLs.cfg";
    }

    /**
     * Returns null when the file is absent or cannot be read or deserialized, and callers treat
     * that as an empty list. The cast assumes the file was written by trustTWServer.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<String> readTrustedTWServerURLsConfig() {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        ArrayList<String> allTrustedTWServerURLs = null;
        try {
            String path = pathOfTrustedTWServerURLsConfig();
            File file = new File(path);
            if (file.exists()) {
                fis = new FileInputStream(path);
                ois = new ObjectInputStream(fis);
                allTrustedTWServerURLs = (ArrayList<String>) ois.readObject();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(Network.class.getSimpleName(), "Network::Call () - readTrustedTWServerURLsConfig () - exception occured: " + e.getMessage());
            return null;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException logOrIgnore) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException logOrIgnore) {
                }
            }
        }
        return allTrustedTWServerURLs;
    }

    /**
     * Reads the file on every call, so a host saved by trustTWServer is seen at once. The
     * comparison ignores case, so "Host" and "HOST" match.
     */
    private static boolean isTWServerTrusted(String twServerURL) {
        ArrayList<String> allTrustedTWServerURLs = readTrustedTWServerURLsConfig();
        if (allTrustedTWServerURLs != null && allTrustedTWServerURLs.size() > 0) {
            for (String trustedTWServerURL : allTrustedTWServerURLs) {
                if (twServerURL.compareToIgnoreCase(trustedTWServerURL) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the list, appends the host and rewrites the whole file at the same path. A host
     * already present in any letter case causes no write. If the read fails, the rewritten file
     * holds only this host.
     */
    private static void trustTWServer(String twServerURL) {
        ArrayList<String> allTrustedTWServerURLs = readTrustedTWServerURLsConfig();
        if (allTrustedTWServerURLs == null) {
            allTrustedTWServerURLs = new ArrayList<String>();
        }

        boolean found = false;
        for (String trustedTWServerURL : allTrustedTWServerURLs) {
            if (twServerURL.compareToIgnoreCase(trustedTWServerURL) == 0) {
                found = true;
            }
        }
        if (!found) {
            allTrustedTWServerURLs.add(twServerURL);

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                String path = pathOfTrustedTWServerURLsConfig();
                fos = new FileOutputStream(path);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(allTrustedTWServerURLs);
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e(Network.class.getSimpleName(), "Network::Call () - trustTWServer () - host: " + twServerURL + ", exception occured: " + e.getMessage());
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException logOrIgnore) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException logOrIgnore) {
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread and polls every 10 ms until selfSignedCertAlertEnded is set by
     * other code or the thread is interrupted. A host already in the list sets both flags itself
     * and skips the broadcast. Otherwise the host is sent in the HOST extra of an
     * ACTION_SHOW_SELF_SIGNED_CERT_ALERT broadcast.
     */
    private static boolean showSelfSignedCertTrustAlert(String host) {
        if (host != null && host.length() > 0) {
            boolean trusted = false;
            synchronized (_sync) {
                // Both flags are cleared first so an answer left over from an earlier alert cannot
                // end this wait.
                BaseActivity.allowUseOfSelfSignedCertificate = false;
                BaseActivity.selfSignedCertAlertEnded = false;
                trusted = isTWServerTrusted(host);
            }
            if (trusted) {
                BaseActivity.allowUseOfSelfSignedCertificate = true;
                BaseActivity.selfSignedCertAlertEnded = true;
            } else {
                Context ctx = BaseApplication.getInstance().getApplicationContext();
                Intent newIntent = new Intent("ACTION_SHOW_SELF_SIGNED_CERT_ALERT");
                newIntent.putExtra("HOST", host);
                ctx.sendBroadcast(newIntent);
            }

            // wait until the user has answered the alert
            while (!BaseActivity.selfSignedCertAlertEnded) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // After an interrupt, the result is whatever allowUseOfSelfSignedCertificate
                    // holds at that moment.
                    break;
                }
            }
            synchronized (_sync) {
                // Saving the accepted host lets checkServerTrusted find it during the retry.
                if (BaseActivity.allowUseOfSelfSignedCertificate) {
                    trustTWServer(host);
                }
            }
            return BaseActivity.allowUseOfSelfSignedCertificate;
        } else {
            return false;
        }
    }

    /**
     * Builds a TLS context whose only trust manager decides from the stored host list. Any chain
     * passes when hostName is listed. Otherwise it throws a CertificateException naming the host,
     * which executeTask turns into the prompt. Passing null keeps the default key managers and
     * random source.
     */
    private static SSLSocketFactory createSelfSignedCertificateSSLSocketFactory(final String hostName) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        final TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                boolean trusted = isTWServerTrusted(hostName);
                if (!trusted) {
                    throw new CertificateException(hostName);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {};
            }
        };
        sslContext.init(null, new TrustManager[] { trustManager }, null);
        return sslContext.getSocketFactory();
    }

    /**
     * The verbose logging switches and counter live in native code, and these declarations expose
     * them to Java.
     */
    public static native boolean isVerboseLoggingStarted();

    public static native void startVerboseLogging();

    public static native void stopVerboseLogging();

    public static native int getVerboseLoggingCounter();

    public static native void incrementVerboseLoggingCounter();

    public static native void resetVerboseLoggingCounter();
}
