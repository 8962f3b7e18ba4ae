/*
 * Converts pixel arrays into Android bitmaps and saves bitmaps as JPEG files in the share folder.
 * The raw converter flips rows and swaps red and blue, while the other two wrap arrays unchanged.
 * The panorama save writes through the shared writer, then tags the file with GPano XMP and
 * deletes it if tagging fails.
 */
package com.bellano.bimx.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.adobe.internal.xmp.XMPMeta;
import com.android.camera.util.XmpUtil;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapHelper {
    private static final String TAG = "BitmapHelper";

    public static Bitmap rawGLBufferToBitmap(final int[] pixels, final int width, final int height)
    {
        // Returns null for non-positive sizes, a null array or fewer than width*height entries, so
        // the loop never reads short input.
        if ((width <= 0) || (height <= 0) || (pixels == null) || (pixels.length < width * height)) {
            return null;
        }

		// Sized like the input rather than width*height; createBitmap reads only the first
		// width*height entries.
		int[] flippedPixels = new int[pixels.length];
		for (int i = 0; i < pixels.length; ++i) {
			// With width 4, index 9 is row 2, column 1.
			int row = i / width;
			int column = i % width;
			// Input keeps red in the low byte and blue in bits 16-23; these are swapped into ARGB
			// order, and the input's top byte is replaced by opaque alpha.
			int blue = (pixels[i] >> 16) & 0xFF;
			int green = (pixels[i] >> 8) & 0xFF;
			int red = (pixels[i]) & 0xFF;
			// Mirrors rows vertically: with width 4 and height 3, index 9 (row 2, column 1) lands
			// at (3-1-2)*4+1 = 1.
			int idx = (height - 1 - row) * width + column;
			// Entries past width*height give a negative index and are skipped; with width 4 and
			// height 3, index 12 gives -4.
			if (idx < pixels.length && idx >= 0) {
				flippedPixels[idx] = 0xFF000000 | red << 16 | green << 8 | blue;
			}
		}

        return Bitmap.createBitmap(flippedPixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // Input must be already flipped before calling this method
    public static Bitmap preProcessedRawGLBufferToBitmap(final int[] pixels, final int width, final int height) {
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap ScreenshotToBitmap(final int width, final int height, final int[] data) {
        return data != null ? Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888) : null;
    }

    /**
     * Overwrites any same-named file at JPEG quality 100; a null bitmap yields null, and write
     * failures surface as RuntimeException.
     */
    protected static File saveShareJpeg(final Bitmap bmp, String name) {
        if (bmp == null) {
            return null;
        }

        final String tempFolder = BXHelper.GetShareFolder();
        File tempFile = new File(tempFolder, name);
        try{
            FileOutputStream out = new FileOutputStream(tempFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return tempFile;
        } catch (Exception e) {
            throw(new RuntimeException(e));
        }
    }

    public static File saveShareJpeg(final Bitmap bmp) {
        return saveShareJpeg(bmp, "BIMx.jpg");
    }

    public static File saveSharePanoramaJpeg(final Bitmap bmp) {
        File file = saveShareJpeg(bmp, "BIMx360.jpg");

        // Failed tagging deletes the written file, so callers get a file only when it carries the
        // panorama metadata.
        if (file == null) {
            return null;
        } else if (addPanoramaXmpAttributesToJpegFile(file.getPath(), bmp.getWidth(), bmp.getHeight())) {
            return file;
        } else {
            file.delete();
            return null;
        }
    }

    /**
     * Adds GPano panorama XMP attributes to a jpeg file.
     */
    public static boolean addPanoramaXmpAttributesToJpegFile(final String filename, final int width, final int height) {
        // Marks the image as an uncropped equirectangular panorama, with crop origin 0,0 and crop
        // size equal to full size; failures are logged and returned as false.
        try {
            XMPMeta xmpMeta = XmpUtil.extractOrCreateXMPMeta(filename);

            String GPANO_NS = "http://ns.google.com/photos/1.0/panorama/";
            xmpMeta.setProperty(GPANO_NS, "GPano:ProjectionType", "equirectangular");
            xmpMeta.setPropertyBoolean(GPANO_NS, "GPano:UsePanoramaViewer", true);
            xmpMeta.setPropertyInteger(GPANO_NS, "GPano:CroppedAreaLeftPixels", 0);
            xmpMeta.setPropertyInteger(GPANO_NS, "GPano:CroppedAreaTopPixels", 0);
            xmpMeta.setPropertyInteger(GPANO_NS, "GPano:CroppedAreaImageWidthPixels", width);
            xmpMeta.setPropertyInteger(GPANO_NS, "GPano:CroppedAreaImageHeightPixels", height);
            xmpMeta.setPropertyInteger(GPANO_NS, "GPano:FullPanoWidthPixels", width);
            xmpMeta.setPropertyInteger(GPANO_NS, "GPano:FullPanoHeightPixels", height);

            XmpUtil.writeXMPMeta(filename, xmpMeta);

            Log.d(TAG, xmpMeta.dumpObject());
            return true;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return false;
        }
    }
}
