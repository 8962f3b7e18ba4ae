/*
 * Static bridge between Java and the native teamwork mail cache. Most methods are native and query
 * or drive the cache per model, portal server or project. The two protected static methods turn
 * events into app-wide broadcasts; the refresh broadcast is the one TWMessageController listens
 * for after Start. getProjectIDForModel is the only lookup written in Java, and it goes through
 * ModelManager.
 */
package com.bellano.bimx.hm.teamworkclient;

import android.content.Intent;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;

@SuppressWarnings("JniMissingFunction")
public class TWMailCache {
	
	/**
	 * Overall cache state returned by getMailCacheState.
	 */
	public static enum CacheState {
		OK,
		NoNetwork,
		ProjectError,
		
	}
	
	/**
	 * Per-model project state returned by getProjectState.
	 */
	public static enum ProjectState {
		OK,
		ServerNotAccessible,
		AuthenticateFailed,
		DeletedOrNoViewAccess,
		ProjectLocked,
		ForceLeave,
		NoFreeLicense,
		MailboxAccessError
	}

	// --------------------------------------------------------------------------------------------------------------------------------
	protected static void onRefreshTWMailCache(){
		// TWMessageController.Start registers for this action and reloads contacts and the unread
		// count when it arrives.
		Intent refreshCacheIntent = new Intent("ACTION_TWMAIL_REFRESH_MAIL_CACHE");
		BaseApplication.getInstance().sendBroadcast(refreshCacheIntent);
	}
	
	/**
	 * Sends ACTION_TWMAIL_VALIDITY_CHECKER_CALLBACK as a broadcast with no extras.
	 */
	protected static void ProjectValidityChecker (String acPortalServerURL) {
		Intent validityCheckBroadcast = new Intent("ACTION_TWMAIL_VALIDITY_CHECKER_CALLBACK");
		BaseApplication.getInstance().sendBroadcast(validityCheckBroadcast);
	}
	
	public static native void Start ();
	public static native void Stop ();
	public static native int FindPortalServerByURL (int modelID);
	
	/**
	 * Returns the model's teamwork project ID, or null when the model is unknown or not a teamwork
	 * model; the instanceof test also rejects a null lookup result.
	 */
	public static String getProjectIDForModel (int modelID) {
		HyperModel hyperModel = ModelManager.Get ().FindHyperModel (modelID);
		if (hyperModel instanceof HyperModel) {
			if (hyperModel.IsTeamwork ()) return hyperModel.GetTeamworkProjectID ();
		}
		return (null);
	}
	
	public static native int unreadMailCount (int portalServerIndex);
	public static native void DoRefresh();	
	public static native boolean IsJoined (int modelID);
	public static native boolean IsJoined (String acPortalServerURL);
	public static native ProjectState getProjectState (int modelID);
	public static native CacheState getMailCacheState( );
	public static native void SetDeviceToken(String token);
	public static native boolean HasCAL (String acProjectID);
	public static native void SetAllThreadViewToLimited ();
	public static native void SetAllMailViewToLimited ();
	public static native String findUserFullNameForModel (int modelIndex);
}
