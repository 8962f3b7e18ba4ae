/*
 * Keeps one decoded image in a static slot so callers can load it from encoded bytes, read its
 * size or raw pixels, and release it; open must come before the getters.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.graphics.BitmapFactory;

import com.bellano.bimx.utils.GSBitmap;

import java.nio.ByteBuffer;

public class BXBitmapHelper {
    private static final String TAG = "BXBitmapHelper";
    /**
     * Shared by every caller; open replaces it and recycle empties it.
     */
    private static GSBitmap bitmap;

    public static void open(byte[] imageData) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = new GSBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length), "BitmapHelper");
    }

    public static byte[] getBytes() {
        // Allows four bytes per pixel, so a 100×50 image gives a 20000-byte array, returned as the
        // buffer's own backing array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getBitmap().getWidth() * bitmap.getBitmap().getHeight() * 4);
        bitmap.getBitmap().copyPixelsToBuffer(byteBuffer);
        byte[] byteArray = byteBuffer.array();
        return byteArray;
    }

    public static void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        // Cleared after recycling so a later open does not recycle the same bitmap twice.
        bitmap = null;
    }

    public static int getWidth() {
        return bitmap.getWidth();
    }

    public static int getHeight() {
        return bitmap.getHeight();
    }
}
