package com.bellano.bimx.hm.modelbrowser;

/**
 * Native for the merger lib.
 */
public class BXHyperMerger {
	/**
	 * Result values returned by the native unpack call; the order of the constants is not
	 * otherwise relied on here.
	 */
	public enum mergeresult
	{
		Success,
		MergeError,
		FileError,
		OutOfDiskSpace
	};
}
