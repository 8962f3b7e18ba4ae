/*
 * Copies the demo model bundled in the app's assets into the public documents folder, reporting
 * percent progress to the listener as it goes, then unpacks the copied file with
 * HyperPackerController. Any failure in opening, copying, closing or unpacking clears mSuccess,
 * which onPostExecute hands to the listener on the UI thread.
 */
package com.bellano.bimx;

import android.content.Context;
import android.os.AsyncTask;

import com.bellano.bimx.hm.modelbrowser.BXHyperMerger;
import com.bellano.bimx.hm.modelbrowser.HyperPackerController;
import com.bellano.bimx.hm.modelbrowser.HyperPackerProgressCallBack;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.utils.FileSystem;
import com.bellano.bxengine.utility.BXHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FirstTimeStartAsyncTask extends AsyncTask<Void, Void, Void>
{
	private ModelBrowserActivity.FirstTimeListener mListener;
	private Context           mContext;
	/**
	 * Bytes copied so far; onProgressUpdate passes this same value to the listener.
	 */
	private int               mCount;
	private boolean           mSuccess;
	
	private static final int DEFAULT_BUFFER_SIZE = 16384;
	
	public FirstTimeStartAsyncTask (ModelBrowserActivity.FirstTimeListener listener, Context context)
	{
		mListener = listener;
		mContext = context;
		mSuccess = true;
	}
	
	@Override
	protected Void doInBackground (Void ... params)
	{
		// Runs on the worker thread, as do the onProgress calls in the copy loop below.
		mListener.initProgress ();
		BXHelper.CreateFolder (BXHelper.GetPublicDocumentsDirectory ());

		// extract the bimx from this apk's assets folder
		InputStream resourceInputStream = null;
		OutputStream resourceOutputStream = null;
		try {
			resourceInputStream = mContext.getAssets().open("extract/HyperDemo.bimx");
			DataInputStream in = new DataInputStream(resourceInputStream);
			int readLength;
			int bytesTotal = resourceInputStream.available ();
			final File resourceFile = new File (new File(BXHelper.GetPublicDocumentsDirectory()), "HyperDemo.bimx");
			
			resourceOutputStream = new FileOutputStream(resourceFile);
			
			byte buffer[] = new byte[DEFAULT_BUFFER_SIZE];
			// copy the file's content to the public documents folder and count
			// the progress
			mCount = 0;
			while (-1 != (readLength = in.read(buffer))) {
				resourceOutputStream.write(buffer, 0, readLength);
				mCount += readLength;
				// Percent of the bytes that available() reported: with bytesTotal 100000, the
				// first 16384-byte read gives 16. If available() reports 0, the division yields
				// Infinity and the cast gives Integer.MAX_VALUE.
				int progress = (int)((float)mCount/(float)bytesTotal*(float)100);
				mListener.onProgress (progress);
			}
			
			resourceOutputStream.flush();
			FileSystem.copy (resourceInputStream, resourceOutputStream);
			
		} catch (FileNotFoundException e) {
			// unable to open the streams
			mSuccess = false;
			e.printStackTrace();
		} catch (IOException e) { 
			mSuccess = false;
			e.printStackTrace();
		} finally {
			// Both streams are closed even after an exception, and a failure to close also counts
			// as a failed run.
			try { 
				if (resourceInputStream != null) {
					resourceInputStream.close();
				}
				if (resourceOutputStream != null) {
					resourceOutputStream.close();
				}
			} catch (IOException e) {
				mSuccess = false;
				e.printStackTrace();
			}
		}
		
		// there was no error during the read/write unpack the model
		if (mSuccess) {
			// Plain concatenation, so this names the copied file only when the directory string
			// ends with a separator.
			final String bimxexPath = BXHelper.GetPublicDocumentsDirectory() + "HyperDemo.bimx";
			HyperPackerController extractor = new HyperPackerController ();
			if (extractor.unpackHyperModel (bimxexPath, new HyperPackerProgressCallBack (), null) != BXHyperMerger.mergeresult.Success)
			{
				mSuccess = false;
			}
		}
		else {
			mSuccess = false;
		}
		return null;
	}

	
	@Override
	protected void onProgressUpdate (Void... values)
	{
		mListener.onProgress (mCount);
	}

	@Override 
	protected void onPostExecute (Void result)
	{
		mListener.onUnpackFinish (mSuccess);
	}
}
