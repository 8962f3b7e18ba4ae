package com.bellano.bimx.hm.modelbrowser;

import com.bellano.bxengine.utility.BXHelper;

/**
 * A wrapper module of the native hypermodel packer
 */
public class HyperPackerController {
	private static final String TAG = "HyperPackerController";

	private static final String EXTERNAL_DIR_NAME = "bimx_hypermodels";


	/**
	 * @return A public external directory path on the filesystem.
	 * This directory migth not exist.
	 * Everything stored in this directory is usable from the outside.
	 */
	public String getOutputDirectory()
	{
		return BXHelper.GetPublicDocumentsDirectory();
	}

	/**
	 * Unpacks a hypermodel file to the filesystem.
	 * @param sourceHypermodel This parameter should point to a valid hypermodel file.
	 * @param progressListener The listener class that will be called with progress inidcation to the ui
	 * @param callbackData The arbitrary object to be called back
	 * @return Success of the extraction.
	 */
	public BXHyperMerger.mergeresult unpackHyperModel(
													  String sourceHypermodel,
													  HyperPackerProgressCallBack progressListener,
													  Object callbackData)
	{
		// Output always goes to the public documents directory, which may not exist yet.
		return unpackHyperModel(sourceHypermodel, getOutputDirectory(), progressListener, callbackData);
	}

	/**
	 * Implemented in native code; the result reports success, merge, file or out-of-disk-space
	 * failure.
	 */
	private native BXHyperMerger.mergeresult unpackHyperModel(
															  String sourcePath,
															  String targetPath,
															  HyperPackerProgressCallBack progressListener,
															  Object callbackData);
}
