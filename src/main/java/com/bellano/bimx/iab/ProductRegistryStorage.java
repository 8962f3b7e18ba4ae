/*
 * Reads and writes the registry's JSON string under one key in a private SharedPreferences file.
 * It also records flags for the last load and save, so the caller can tell a failed load from one
 * where nothing was stored yet. ProductRegistry reads these flags right after calling loadJSon, so
 * they describe only the most recent call.
 */
package com.bellano.bimx.iab;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellano.bimx.utils.XLog;

public class ProductRegistryStorage
{
	private static final String FILENAME								= "bimx_licenses";
	private static final String SHARED_PREFERENCES_KEY_JSON_ENCODED_REGISTRY		= "models";
	/**
	 * Passed as the default to getString, so getting it back means the key is absent; a stored
	 * value equal to this text would also be read as not found.
	 */
	private static final String FAKE_VERIFICATION_VALUE					= "FAKE_VERIFICATION_VALUE";
	
	private static final String LOG_TAG = "ProductRegistryStorage";
	
	private boolean mIsLoadStarted 		= false;
	private boolean mIsLoadFinished 	= false;
	private boolean mIsLoadSuccess	 	= false;
	private boolean mIsLoadNotFound	 	= false;
	private boolean mIsSaveStarted 		= false;
	private boolean mIsSaveFinished 	= false;
	private boolean mIsSaveSuccess	 	= false;

	public ProductRegistryStorage ()
	{
		super();
		// constructor does nothing
	}
	
	public boolean isLoadStarted () { return mIsLoadStarted; }
	public boolean isLoadSuccess () { return mIsLoadSuccess; }
	public boolean isLoadFinished () { return mIsLoadFinished; }
	public boolean isLoadNotFound () { return mIsLoadNotFound; }
	public boolean isSaveStarted () { return mIsSaveStarted; }
	public boolean isSaveSuccess () { return mIsSaveSuccess; }
	public boolean isSaveFinished () { return mIsSaveFinished; }
	
	public String loadJSon (Context context)
	{
		String data = null;
		mIsLoadStarted = true;
		// Every flag is reset at the start, so they never keep the outcome of an earlier load.
		mIsLoadSuccess = false;
		mIsLoadFinished = false;
		mIsLoadNotFound = false;
		try
		{	
			if (context == null)
			{
				XLog.e (LOG_TAG, "loadJson: missing context parameter");
				return null;				
			}
			
			SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				data = preferences.getString(SHARED_PREFERENCES_KEY_JSON_ENCODED_REGISTRY, FAKE_VERIFICATION_VALUE);
				// Not found counts as success with a null result, so the caller can start with an
				// empty registry instead of failing.
				if (data != null && data.equals(FAKE_VERIFICATION_VALUE)) {
					mIsLoadSuccess = true;
					mIsLoadNotFound = true;
					return null;
				}
				// A stored empty string leaves success false, so the caller sees a finished load
				// that failed.
				if (data == null || data.length() == 0)
				{
					XLog.w (LOG_TAG, "loadJson: failed to get json data");
					return null;				
				}
				XLog.d (LOG_TAG, "loadJson: json data successfully loaded " + data);
				mIsLoadSuccess = true;
			}
			else
			{
				XLog.e(LOG_TAG, "loadJson: failed to get SharedPreferences="+FILENAME);	
				return null;				
			}
		}
		finally
		{
			// Runs on every return, including the early one for a null context, so a finished load
			// with success false means a failure.
			mIsLoadFinished = true;
		}
		return data;
	}	
	
	public boolean saveJson (Context context, String data)
	{

		//check parameters
		if (context == null)
		{
			XLog.e (LOG_TAG, "saveJson: missing context parameter");
			return false;
		}
		if (data == null || data.length() == 0)
		{
			XLog.e (LOG_TAG, "saveJson: missing data parameter");
			return false;			
		}
		
		// The checks above return before these flags are set, so a rejected call leaves the flags
		// from the previous save.
		mIsSaveStarted = true;
		mIsSaveSuccess = false;
		mIsSaveFinished = false;
		try {
			// Only logs a warning; the write still goes ahead and replaces any stored value.
			if (!mIsLoadStarted) 	XLog.w (LOG_TAG, "saveJson: WARNING: trying to save without loading first?");
				
			SharedPreferences preferences = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putString (SHARED_PREFERENCES_KEY_JSON_ENCODED_REGISTRY, data);
					if (!editor.commit())
					{
						XLog.e (LOG_TAG, "saveJson: editor.commit failed");	
						// The finally block still marks the save finished, with success left
						// false.
						return false;
					}
					XLog.d (LOG_TAG, "saveJson: encoded json saved successfully");
					mIsSaveSuccess = true;
				}
				else
				{
					XLog.e (LOG_TAG, "saveJson: failed to get SharedPreferences.Editor for " + FILENAME);	
					return false;				
				}
			}	
			else
			{
				XLog.e(LOG_TAG, "saveJson: failed to get SharedPreferences="+FILENAME);	
				return false;				
			}
		}
		finally
		{
			mIsSaveFinished = true;
		}
		//should be true here
		return true;
	}
}
