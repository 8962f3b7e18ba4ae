/*
 * Checks in the background whether the weekly tip for the device language differs from the last
 * one recorded, and builds the address the tip content is fetched from. startHashDownloadAsync
 * launches a DownloadHashTask. Its worker thread fetches the current hash over HTTP and compares
 * it with the hash kept by SettingsHelper, then hands the outcome to the ModelBrowserActivity on
 * the main thread. A non-null result means a different tip is available, while null covers both
 * "unchanged" and "download failed". Both request URLs use the same language code from
 * getLanguageCode and the fixed platform id.
 */
package com.bellano.bimx.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bxengine.utility.BXHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class WeeklyTipHelper {

    private static final String LOG_TAG = "WeeklyTipHelper";

    private static final String HASH_REQUEST_URL = "https://tips-api.example/tip/hash?language=%s&platform=%s";
    private static final String CONTENT_DOWNLOAD_URL = "https://tips-api.example/tip?language=%s&platform=%s";
    private static final String PLATFORM_ID = "android";

	/**
	 * Keeps the activity it was created with and reports to it exactly once, in onPostExecute.
	 */
	public static class DownloadHashTask extends AsyncTask<Void, Integer, String> {

        private ModelBrowserActivity mModelBrowserActivity;

        public DownloadHashTask(ModelBrowserActivity modelBrowserActivity) {
            this.mModelBrowserActivity = modelBrowserActivity;
        }

        @Override
        protected String doInBackground(Void... params) {
            // A failed download is passed on as null, which is the same result the activity gets
            // for an unchanged tip.
            String hash = downloadCurrentWeeklyTipHash();
            if (hash == null) {
                return null;
            }

            // Last downloaded hash
            String lastDownloadedHash = SettingsHelper.getLastWeeklyTipHash(BaseApplication.getInstance().getBaseContext());
            String res = null;


            // The hash is returned only when nothing was stored yet or the stored value differs.
            // For example, stored "a1" and downloaded "b2" yields "b2", and equal strings yield
            // null. This method does not store the new hash.
            if (lastDownloadedHash == null || lastDownloadedHash.compareTo(hash) != 0) {
                res = hash;
            }

            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the activity may update its views inside
            // the callback.
            mModelBrowserActivity.onWeeklyTipCheckFinished(result);
        }
    };

	/**
	 * AsyncTask.execute must be called on the main thread. The task is returned so the caller can
	 * keep a handle to it or cancel it.
	 */
	public static DownloadHashTask startHashDownloadAsync(ModelBrowserActivity modelBrowserActivity) {

        DownloadHashTask task = new DownloadHashTask(modelBrowserActivity);
        task.execute();
        return task;
    }


    /**
     * Uses the same language and platform parameters as the hash request.
     */
    public static String getWeeklyTipContentUrl() {
        return String.format(CONTENT_DOWNLOAD_URL, getLanguageCode(), PLATFORM_ID);
    }


    /**
     * This is a blocking network read and is only reached from doInBackground. It returns the
     * whole body with lines joined by single newlines, so a trailing newline is dropped and an
     * empty body gives "". A malformed URL or any I/O error is logged and yields null.
     */
    private static String downloadCurrentWeeklyTipHash() {

        Log.d(LOG_TAG, "Downloading the current weekly tip hash...");

        URL url = null;
        BufferedReader in = null;
        String res = null;
        final String urlString = String.format(HASH_REQUEST_URL, getLanguageCode(), PLATFORM_ID);
        try
        {
            url = new URL( urlString );
            in = new BufferedReader( new InputStreamReader( url.openStream() ) );

            // The separator test checks whether the accumulator is empty, so leading blank lines
            // vanish. For example, the lines "", "ab", "cd" give "ab\ncd".
            String text = "";
            String line;
            while ( (line = in.readLine()) != null)
            {
                if (!text.isEmpty()) {
                    text += "\n";
                }
                text += line;
            }
            res = text;
        }
        catch ( MalformedURLException mue )
        {
            Log.e(LOG_TAG, "Weekly tip hash download error", mue);
        }
        catch ( IOException ioe )
        {
            Log.e(LOG_TAG, "Weekly tip hash download error", ioe);
        }
        finally
        {
            // Closing the reader also closes the stream from openStream. A failure while closing
            // is only printed and leaves the result unchanged.
            try
            {
                if ( in != null )
                    in.close();
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }

        Log.d(LOG_TAG, "Downloaded hash: '" + res + "'");

        return res;
    }


    /**
     * Uses the same read-and-join rules as downloadCurrentWeeklyTipHash, applied to the content
     * address. It returns null on failure.
     */
    private static String downloadWeeklyTipText() {
        Log.d(LOG_TAG, "Downloading the current weekly tip text...");

        URL url = null;
        BufferedReader in = null;
        String res = null;
        final String urlString = getWeeklyTipContentUrl();
        try
        {
            url = new URL( urlString );
            in = new BufferedReader( new InputStreamReader( url.openStream() ) );

            String text = "";
            String line;
            while ( (line = in.readLine()) != null)
            {
                if (!text.isEmpty()) {
                    text += "\n";
                }
                text += line;
            }
            res = text;
        }
        catch ( MalformedURLException mue )
        {
            Log.e(LOG_TAG, "Weekly tip text download error", mue);
        }
        catch ( IOException ioe )
        {
            Log.e(LOG_TAG, "Weekly tip text download error", ioe);
        }
        finally
        {
            try
            {
                if ( in != null )
                    in.close();
            }
            catch ( IOException ioe )
            {
                ioe.printStackTrace();
            }
        }

        Log.d(LOG_TAG, "Downloaded weekly tip text: '" + res + "'");
        return res;
    }


    /**
     * Cuts the device language at its first hyphen, so "de-AT" becomes "de", and null or empty
     * falls back to "en". A code without a hyphen, including one using an underscore, is returned
     * unchanged.
     */
    private static String getLanguageCode() {
        String res = BXHelper.Device_GetLanguageCode();
        if (res == null || res.isEmpty()) {
            res = "en";
        } else {
            int hyphenIndex = res.indexOf('-');
            if (hyphenIndex != -1) {
                res = res.substring(0, hyphenIndex);
            }
        }
        return res;
    }
}
