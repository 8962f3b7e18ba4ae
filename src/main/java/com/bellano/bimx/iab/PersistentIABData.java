/*
 * Keeps the state of one in-app purchase that is still in progress (model name, share link ticket,
 * purchase token, cloud URL and folder ID) so it outlives the process. The fields live only in
 * memory until saveFile writes them to a private SharedPreferences file, and loadFile reads them
 * back into the same fields. deleteFile empties that file and then reloads, which resets every
 * field. Setters never touch storage, so callers must call saveFile after changing values they
 * want to keep.
 */
package com.bellano.bimx.iab;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentIABData {
	/**
	 * Every instance opens the same preferences file by this name, so all instances read and write
	 * one shared set of values.
	 */
	private static final String PREF_FILE = "InAppBilling_in_progress";
	
	private Context mContext;
	
	private String mModelName;
	private String mShareLinkTicket;
	private String mPurchaseToken;
	private String mCloudURL;
	/**
	 * Always written, even when 0, and loadFile reads 0 for a missing key, so a folder ID of 0
	 * cannot be told apart from one that was never saved.
	 */
	private int    mCloudFolderID;

	public PersistentIABData (Context context) {
		mContext = context;
	}
	
	public String getModelName () {
		return mModelName;
	}
	
	public String getShareLinkTicket () {
		return mShareLinkTicket;
	}
	
	public String getCloudURL () {
		return mCloudURL;
	}
	
	public int getCloudFolderID () {
		return mCloudFolderID;
	}
	
	public String getPurchaseToken () {
		return mPurchaseToken;
	}
	
	public void setModelName (String modelName) {
		mModelName = modelName;
	}
	
	public void setShareLinkTicket (String shareLinkTicket) {
		mShareLinkTicket = shareLinkTicket;
	}
	
	public void setCloudURL (String cloudURL) {
		mCloudURL = cloudURL;
	}
	
	public void setCloudFolderID (int folderID) {
		mCloudFolderID = folderID;
	}

	public void setPurchaseToken (String purchaseToken) {
		mPurchaseToken = purchaseToken;
	}

	/**
	 * Overwrites every field from storage: a missing string key gives null and the folder ID gives
	 * 0, so values set but not yet saved are discarded.
	 */
	public void loadFile () {
		SharedPreferences 	pref = mContext.getSharedPreferences (PREF_FILE, Context.MODE_PRIVATE);
		
		mModelName = pref.getString("mModelName", null);
		mShareLinkTicket = pref.getString("mShareLinkTicket", null);
		mCloudURL = pref.getString("mCloudURL", null);
		mCloudFolderID = pref.getInt("mCloudFolderID", 0);
		mPurchaseToken = pref.getString("mPurchaseToken", null);
	}
	
	public boolean saveFile () {
		SharedPreferences 		pref = mContext.getSharedPreferences (PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor 	editor = pref.edit();
		
		editor.clear(); // clear everything before saving, remove non existent values
		if (mModelName != null)
			editor.putString("mModelName", mModelName);
		if (mShareLinkTicket != null)
			editor.putString("mShareLinkTicket", mShareLinkTicket);
		if (mPurchaseToken != null)
			editor.putString("mPurchaseToken", mPurchaseToken);
		if (mCloudURL != null)
			editor.putString("mCloudURL", mCloudURL);
		// Unlike the strings this is written unconditionally, because a primitive int has no null
		// state to skip.
		editor.putInt("mCloudFolderID", mCloudFolderID);
		
		// commit writes synchronously and its success flag goes straight back to the caller.
		return editor.commit();
	}
	
	/**
	 * Returns the result of the clearing commit, while the in-memory fields are reset by the
	 * reload whether or not that commit succeeded.
	 */
	public boolean deleteFile () {
		SharedPreferences 		pref = mContext.getSharedPreferences (PREF_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor 	editor = pref.edit();

		editor.clear();
		boolean ret = editor.commit ();
		loadFile(); // reset variables
		return ret;
	}

	public String toString () {
		return "modelName: " + mModelName + ", " + "shareLinkTicket: " + mShareLinkTicket + ", " +
			   "cloudURL: " + mCloudURL + ", cloudFolderID: " + mCloudFolderID + ", " +
			   "purchaseToken: " + mPurchaseToken + ", " + "super.toString (): " + super.toString ();
	}
}
