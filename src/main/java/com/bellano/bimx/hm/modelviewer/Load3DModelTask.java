/*
 * Loads a 3D model when run, sized to the surface given through setSurface. run tears down any
 * loaded model through the viewer, opens the model path through document navigation and marks the
 * surface loaded. It then runs the optional callback, notifies the viewer and hands the surface
 * size to the engine.
 */
package com.bellano.bimx.hm.modelviewer;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.engine.BIMxEngine;

/** Class that loads a model in the background
 *
 */
public class Load3DModelTask implements Runnable {

	private Viewer3D mViewer3D;
	
	private ES2ViewerSurface mSurface;
	
	private String mModelPath;
	
	private Runnable mLoadFinishedCallback;
	
	public void setSurface(ES2ViewerSurface surface) {
		mSurface = surface;
	}
	
	public void setViewer3D(Viewer3D viewer3d) {
		mViewer3D = viewer3d;
	}
	
	public Load3DModelTask(String modelPath, Runnable loadFinishedCallback) {
		super();
		mModelPath = modelPath;
		mLoadFinishedCallback = loadFinishedCallback;
	}


	@Override
	public void run() {
		// setSurface and setViewer3D must be called before run, because both fields are
		// dereferenced here without a null check.
		if (mSurface.isModelLoaded()) {
			mViewer3D.onModelDestroyed();
		}
		BaseApplication.getInstance().getDocumentNavigation().open3DFrom(mModelPath, ProgressBarMode.kProgressbarMode3DModel, mSurface.getWidth(), mSurface.getHeight());
		mSurface.setLoaded(true);
		if (null != mLoadFinishedCallback) {
			mLoadFinishedCallback.run();
		}
		mViewer3D.onModelLoaded();
		mSurface.setLoaded(true);
		BIMxEngine.setScreenSize(mSurface.getWidth(), mSurface.getHeight());

	}
}
