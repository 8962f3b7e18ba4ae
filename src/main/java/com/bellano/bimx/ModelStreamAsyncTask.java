/*
 * Runs on an AsyncTask background thread. doInBackground asks the content resolver for the
 * stream's name and size, builds the target path, and then reuses ModelCopyAsyncTask.copy with a
 * CopyProgress backed by mCancel and mListener. mFullFilePath is fixed during doInBackground and
 * is what onPostExecute hands back.
 */
package com.bellano.bimx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.bellano.bimx.hm.modelbrowser.StreamListener;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.IOException;

/**
 * Copies a content stream (a model shared or picked from another app) into a folder, under the
 * stream's display name with the .bimx extension ensured. With versioning an existing file is
 * kept and a numbered name is used; without it the file is replaced, after fileAlreadyExist.
 * Progress is reported from the copy loop; the listener hears the outcome with the full path of
 * the written file on the UI thread, and removes that file when it is no model.
 */
public class ModelStreamAsyncTask extends AsyncTask<Void, Void, Boolean>
{
		private Uri               mUri;
	private Context           mContext;
	private String            mToDir;
	private StreamListener    mListener;
	private boolean           mVersioning;
	private String            mFullFilePath;
	/**
	 * Volatile because SetCancel writes it from another thread while the copy loop polls it.
	 */
	private volatile boolean  mCancel;

	public ModelStreamAsyncTask (Uri uri, Context context, String toDir, StreamListener listener, boolean versioning)
	{
		mUri = uri;
		mContext = context;
		mToDir = toDir;
		mListener = listener;
		mVersioning = versioning;
		mCancel = false;
	}

	/**
	 * A new activity takes over the reports of a running copy.
	 */
	public void setStreamListener (StreamListener listener)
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
		// display name and size as the content provider gives them
		String name = null;
		// Stays 0 when the provider gives no size, and copy then reports 0 percent throughout.
		long bytesTotal = 0;
		Cursor cursor = mContext.getContentResolver ().query (mUri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst ()) {
				int nameIndex = cursor.getColumnIndex (OpenableColumns.DISPLAY_NAME);
				// getColumnIndex returns -1 for a column the provider lacks, so both columns are
				// optional.
				if (nameIndex >= 0) {
					name = cursor.getString (nameIndex);
				}
				int sizeIndex = cursor.getColumnIndex (OpenableColumns.SIZE);
				if (sizeIndex >= 0 && !cursor.isNull (sizeIndex)) {
					bytesTotal = cursor.getLong (sizeIndex);
				}
			}
			cursor.close ();
		}
		// Without a display name, the URI's last path segment is used as the name.
		if (TextUtils.isEmpty (name)) {
			name = mUri.getLastPathSegment ();
		}
		// Only the final path component is kept, so "a/b/model.bimx" becomes "model.bimx" and is
		// written directly in mToDir.
		name = new File (name).getName ();

		// The folder is created before the target path is built and checked.
		BXHelper.CreateFolder (mToDir);
		mFullFilePath = BIMxFile.ensureBIMxFileExtension (new File (mToDir, name).getAbsolutePath ());
		if (mVersioning) {
			mFullFilePath = BXHelper.FindNextVersionForFileWithExtensionFixed (mFullFilePath);
		} else if (new File (mFullFilePath).exists ()) {
			// Called on the background thread; the copy then goes on and replaces the existing
			// file.
			mListener.fileAlreadyExist ();
		}

		boolean success = false;
		try {
			// openInputStream can throw FileNotFoundException, which is an IOException and is
			// caught below.
			success = ModelCopyAsyncTask.copy (mContext.getContentResolver ().openInputStream (mUri), mFullFilePath, bytesTotal, new ModelCopyAsyncTask.CopyProgress ()
			{
				@Override
				public boolean isCopyCancelled ()
				{
					return mCancel;
				}

				@Override
				public void onCopyProgress (int percent)
				{
					mListener.updateStreamProgressBar (percent);
				}
			});
		} catch (IOException e) {
			e.printStackTrace ();
		}
		// False after any exception or a cancel.
		return success;
	}

	@Override
	protected void onPostExecute (Boolean success)
	{
		// The path goes to the listener whether or not the copy succeeded.
		mListener.onStreamFinished (success, mFullFilePath);
	}
}
