/*
 * Immutable holder for one gallery entry: raw pixel bytes with the bitmap size they describe, a
 * separate display size, a sort position, a video flag and an optional caption.
 */
package com.bellano.bimx.gallery.view;

public class GalleryImage {

	/**
	 * Pixels for an RGB_565 bitmap of mWidth by mHeight, at two bytes each. The reference is
	 * stored as given.
	 */
	private final byte[] mImageData;
	private final int mWidth;
	private final int mHeight;
	/**
	 * Layout size for the displayed image, independent of the bitmap size.
	 */
	private final int mRealWidth;
	private final int mRealHeight;
	private final boolean mIsVideo;
	/**
	 * Sort key: the gallery lists order items by it, ascending.
	 */
	private final int mIndex;
	private final String mLabel;

	public GalleryImage(byte[] imageData, int width, int height, int realwidth, int realheight, int index, boolean isVideo, String label) {
		this.mImageData = imageData;
		this.mWidth = width;
		this.mHeight = height;
		this.mRealWidth = realwidth;
		this.mRealHeight = realheight;
		this.mIsVideo = isVideo;
		this.mIndex = index;
		this.mLabel = label;
	}

	public byte[] getImageData() {
		return mImageData;
	}

	public int getHeight() {
		return mHeight;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getRealHeight() {
		return mRealHeight;
	}
	
	public int getRealWidth() {
		return mRealWidth;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public boolean isIsVideo() {
		return mIsVideo;
	}

	public String getLabel() {
		return mLabel;
	}
}
