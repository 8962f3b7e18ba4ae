/*
 * Exposes the engine as a flat set of static native methods with no Java fields, so all of its
 * state lives in native code reached through JNI. Data crosses as primitives, GUID strings, float
 * or int arrays and a few app objects. JNI binds each method by package, class, method name and
 * signature, so renaming, moving or changing the parameters of any declaration here breaks the
 * native link, which shows up as an UnsatisfiedLinkError at the first call.
 */
package com.bellano.bimx.engine;

import com.bellano.bimx.hm.documentnavigation.data.DocumentPreviewCellData;
import com.bellano.bimx.hm.elementinfo.BXElement;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;

public class BIMxEngine {
		
	public static native void destroy();		
	public static native boolean changeCameraPosition(float camX, float camY, float camZ, float postureAngle1, float postureAngle2, float postureAngle3);

	public static native void init(String basePath, String location);
	
	public static native boolean drawFrame(boolean forceRedraw);
	
	public static native boolean isRunning();
	public static native boolean isEdu();
	public static native boolean hasMobileCamera();

	public static native void setScreenSize(int ww, int wh);
	
	public static native boolean loadModel(int index, int unityInIQumIntValue, String plnFilePath);

	public static native void cancelHighlight();
	public static native boolean selectElement(BXElement bxElement);
	
	public static native boolean deselectElement(String guidStr);
	public static native boolean deselectAll();
	
	public static native void clickBIMInfoButton(String guidstr);
	public static native void gotoElem();	
	public static native boolean isCurrentElementIsMarked();
	/**
	 * The rectangle comes back as a float array whose length and layout are set by the native
	 * code, so callers must index it the way that code fills it.
	 */
	public static native float[] rectOfElement(String guidStr);
	public static native float[] rectOfHighlightedElement();
	
	public static native void setCutPlane();
	
	public static native void useRepPoint(DocumentPreviewCellData cellData);
	
	public static native void setChanged();
	public static native void setDisplayBIMInfo(boolean setDisplay);
	public static native void disableZones();
	/**
	 * Takes an untyped Object, so the compiler accepts any reference and only the native code can
	 * reject an unsuitable one.
	 */
	public static native void enableZonesWithCallback(Object bxEngine);
	
	public static native void setSelectionGroups(String strData);
	public static native int getMaxNumberOfSelectionGroups();
	
	/**
	 * Several GUIDs come back packed into one String rather than an array, so callers must split
	 * it by the format the native code writes.
	 */
	public static native String getListOfSelectedElemGuids();
	public static native String getSelectionGroupElemListAsString(int index);	
	public static native int getSelectionGroupIndexOfElement(String guidStr);
	public static native String getSelectionGroupName(int index);
	public static native int getSelectionGroupColor(int index);
	public static native void disableUpwardPushOnEnteringFlyMode(boolean set);
	
	public static native int getVersion();
	
	//BIMX Specific
	public static native void validateDisplayMode(int mode, int flags);
	public static native String getViewDirectionAsString();
	public static native String getCameraPosAsString();
	public static native boolean changeCameraPositionAndLookAtElem(float camX, float camY, float camZ, String strGuid);
	public static native boolean changeCameraPositionToLookAtElems(String[] strGuid);
	public static native void invalidate();
	
	public static native boolean IsGhostVisible();
	public static native boolean IsPlaneVisible();
	public static native boolean IsInBlondeMode();
	public static native AddressACObj GetGhostUserData();	
	public static native boolean IsGhostSelected();
	public static native boolean IsPlaneSelected();
	
	public static native int[] getScreenshot(int w, int h, boolean skipUiDrawHint);
	
	public static native int[] createPanoramaImageWithEdgeResolution(int width);
	
	public static native void adToMessageNoTWmodelNative();
	public static native void removeFromMessageNoTWmodelNative();
	
	public static native int[] getStoredScreenshot();
	
	/**
	 * storeScreenshot takes the size and hint while getStoredScreenshot takes none, so a retrieval
	 * cannot choose its size and relies on an earlier store; releaseStoredScreenshot is the
	 * separate matching call.
	 */
	public static native void storeScreenshot(int w, int h, boolean skipUiDrawHint);
	public static native void releaseStoredScreenshot();
	
	public static native int[] getScreenshotARGBVerticalFlipped(int width, int height, boolean skipUiDrawHint);
	
}
