/*
 * Runs a file copy on an AsyncTask background thread and reports to a CopyListener. doInBackground
 * opens the source and hands it to the static copy, with the file length as the total and a
 * CopyProgress whose answers come from mCancel and mListener. ModelStreamAsyncTask uses the same
 * copy loop. A missing source, a failed read or write, or a cancel all leave success false before
 * onPostExecute passes the result on.
 */
package com.bellano.bimx;

import android.os.AsyncTask;

import com.bellano.bimx.hm.modelbrowser.CopyListener;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a model file to its full target path, reporting percent progress from the copy loop;
 * the listener hears the outcome on the UI thread. SetCancel stops the copy, and a copy that did
 * not finish is removed.
 */
public class ModelCopyAsyncTask extends AsyncTask<Void, Void, Boolean>
{
	private static final int DEFAULT_BUFFER_SIZE = 16384;

	private CopyListener      mListener;
	private String            mFrom;
	private String            mTo;
	/**
	 * Volatile because SetCancel sets it from another thread while the background copy loop polls
	 * it.
	 */
	private volatile boolean  mCancel;

	public ModelCopyAsyncTask (String from, String toFullPath, CopyListener listener)
	{
		mFrom = from;
		mTo = toFullPath;
		mListener = listener;
		mCancel = false;
	}

	/**
	 * A new activity takes over the reports of a running copy.
	 */
	public void setCopyListener (CopyListener listener)
	{
		mListener = listener;
	}

	public void SetCancel ()
	{
		mCancel = true;
	}

	@Override
	protected Boolean doInBackground (Void ... params)
	{
		boolean success = false;
		try {
			File fromFile = new File (mFrom);
			success = copy (new FileInputStream (fromFile), mTo, fromFile.length (), new CopyProgress ()
			{
				@Override
				public boolean isCopyCancelled ()
				{
					return mCancel;
				}

				@Override
				public void onCopyProgress (int percent)
				{
					// Progress reaches the listener on the background thread, not through
					// publishProgress; mListener may have been replaced by setCopyListener in the
					// meantime.
					mListener.updateCopyProgressBar (percent);
				}
			});
		} catch (IOException e) {
			e.printStackTrace ();
		}

		// Reached after an exception as well as after a cancel, since success only becomes true
		// when copy returns it.
		if (!success) {
			BXHelper.EraseFile (mTo);
		}
		return success;
	}

	/**
	 * What a running copy asks of its task and tells it.
	 */
	interface CopyProgress
	{
		boolean isCopyCancelled ();

		void onCopyProgress (int percent);
	}

	/**
	 * Copies from into the file at toPath until the end or a cancel, then closes both; the
	 * percentage of bytesTotal (0 when that is unknown) is reported each time it changes. True
	 * when the copy ran to the end; a failure to read, write or close throws.
	 */
	static boolean copy (InputStream from, String toPath, long bytesTotal, CopyProgress progress) throws IOException
	{
		try (InputStream in = from; OutputStream out = new FileOutputStream (toPath)) {
			byte buffer[] = new byte[DEFAULT_BUFFER_SIZE];
			long count = 0;
			int lastProgress = -1;
			int readLength;
			// Cancel is checked before every read, so a cancel stops the copy within one
			// 16384-byte block.
			while (!progress.isCopyCancelled () && -1 != (readLength = in.read (buffer))) {
				out.write (buffer, 0, readLength);
				count += readLength;
				// reported when the percentage changes, e.g. 8192 of 32768 bytes gives 25
				int percent = (bytesTotal > 0) ? (int) (count * 100 / bytesTotal) : 0;
				if (percent != lastProgress) {
					progress.onCopyProgress (percent);
					lastProgress = percent;
				}
			}
			// Checked again after the loop: a copy that reached end of stream still returns false
			// if a cancel arrived at that moment.
			return !progress.isCopyCancelled ();
		}
	}

	@Override
	protected void onPostExecute (Boolean success)
	{
		// Runs on the UI thread and reports to whichever listener was set last.
		mListener.onCopyFinished (success);
	}
}
