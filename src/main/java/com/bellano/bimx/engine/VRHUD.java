/*
 * Connects the native VR heads-up display to the app's favorites: init clears the HUD, hands over
 * the loaded model's favorites when a model is loaded and both managers are reachable, and then
 * shows it. The remaining members are static native controls for frames, viewport, camera matrices
 * and menus.
 */
package com.bellano.bimx.engine;

import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.modelmanager.ModelManager;

import java.util.ArrayList;

public class VRHUD {
	/**
	 * Public and non-final, so any code may change it at runtime.
	 */
	public static boolean SHOW_VRHUD_IN_NORMAL_3D = true;
	
	public static void init(String title) {
		reset();
		// pass the favorites of the loaded model to the HUD
		if (onModelLoaded()) {
			ModelManager manager = ModelManager.Get();
			if (manager != null) {
				BookmarkManager bookmarkManager = manager.getBookmarkManager();
				if (bookmarkManager != null) {
					setFavoriteList(bookmarkManager.GetFavoriteList(), title);
				}
			}
		}
		// Runs even when no model is loaded or a manager is null, so the HUD then becomes visible
		// with only its reset state.
		setVisible(true);
	}
	public static native void reset();
	public static native void setVisible(boolean visible);
	public static native boolean isVisible();
	public static native void onNewFrame();
	public static native void setViewportSize(int posX, int posY, int width, int height);
	public static native float getCameraYaw();
	public static native void onVRTriggerClicked();
	public static native void setFavoriteList(ArrayList<HistoryItem> favList, String modelId);
	public static native boolean onModelLoaded();
	public static native void setHomeViewMatrix(float[] homeViewMatrix);
	public static native void updateCameraView();
	public static native void updateVRMatrices(int eyeType, float[] eyeViewMatrix, float[] eyeProjectionMatrix);
	public static native void showMenu(VRMenuScreenType screenType);
	public static native void hideMenu();
	public static native void closeMenu();
	public static native boolean isMenuVisible();
	public static native int  getState();
}
