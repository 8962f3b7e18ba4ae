/*
 * The common base for model handles. Every getter (ID, name, path, size, progress, type, source,
 * state and publish date) is native, and the only Java state is the private mModelID field.
 */
package com.bellano.bimx.hm.modelmanager;

import com.bellano.bxengine.utility.BXDateTime;

/*****************************************************************************
 * Provides properties and methods related to a modell.
 *****************************************************************************/
public class ModelBase {
	
	// Access to this object is possible from ModelManager.FindModel()
	
	// region(public function)
	public native int GetID();
	public native String GetName();
	public native String GetPath();
	public native long GetSize();
	public native double GetProgress();
	public native eTypes GetType();
	public native eSources GetSource();
	public native eState GetState();
	public native boolean HasFormatVersionError();
	public native boolean IsInProgressState();
	public native BXDateTime GetPublishDate();
	// endregion
	
	// region(types)
	//-------------------------------------------------------------------------------
	public enum eTypes {
		/**
		 * HyperModel, BIMxPackage and BIMx3DModel each have their own Find, Is and Get-list
		 * methods in ModelManager.
		 */
		Unknown, BIMxPackage, HyperModel, BIMx3DModel
	}

	//-------------------------------------------------------------------------------
	public enum eSources {
		Unknown, Cloud, File
	}

	//-------------------------------------------------------------------------------
	public enum eState {
		/**
		 * GetState returns one of these values. IsInProgressState and GetProgress are answered
		 * separately by native code.
		 */
		Unknown, Ready, Waiting, Downloading, CheckingUpdate, Updating, Unpacking, Deleting
	}
	// endregion
	
	// region(private)
	private int mModelID;
	// endregion

}
