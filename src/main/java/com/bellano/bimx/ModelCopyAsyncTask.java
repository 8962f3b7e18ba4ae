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
		InputStream in = null;
		OutputStream out = null;
		try {
			File fromFile = new File (mFrom);
			long bytesTotal = fromFile.length ();
			in = new FileInputStream (fromFile);
			out = new FileOutputStream (mTo);

			byte buffer[] = new byte[DEFAULT_BUFFER_SIZE];
			long count = 0;
			int lastProgress = -1;
			int readLength;
			while (!mCancel && -1 != (readLength = in.read (buffer))) {
				out.write (buffer, 0, readLength);
				count += readLength;
				// reported when the percentage changes, e.g. 8192 of 32768 bytes gives 25
				int progress = (bytesTotal > 0) ? (int) (count * 100 / bytesTotal) : 0;
				if (progress != lastProgress) {
					mListener.updateCopyProgressBar (progress);
					lastProgress = progress;
				}
			}
			success = !mCancel;
		} catch (IOException e) {
			e.printStackTrace ();
		} finally {
			try {
				if (in != null) {
					in.close ();
				}
				if (out != null) {
					out.close ();
				}
			} catch (IOException e) {
				success = false;
				e.printStackTrace ();
			}
		}

		if (!success) {
			BXHelper.EraseFile (mTo);
		}
		return success;
	}

	@Override
	protected void onPostExecute (Boolean success)
	{
		mListener.onCopyFinished (success);
	}
}
