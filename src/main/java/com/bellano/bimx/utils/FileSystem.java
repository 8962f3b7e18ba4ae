/*
 * Static file helpers: the app's private engine directory, a mounted-storage check, and a buffered
 * stream copy.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileSystem {

    public static final String NOMEDIA = ".nomedia";

    private static final String ENGINE = "engine";

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 16;

    private FileSystem() {}

    public static File getDataDir(Context context)
    {
        // Context.getDir creates the directory if needed and returns it.
        return context.getDir(ENGINE, Context.MODE_PRIVATE);
    }

    public static boolean isSDCardPresent()
    {
        return (Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Copies in 16 KB chunks until read returns -1 and returns the total number of bytes written,
     * held in an int. Neither stream is closed here; the caller owns both.
     */
    public static int copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
        int len;
        int cs = 0;
        while ((-1) != (len = in.read(buf))) {
            out.write(buf, 0, len);
            cs += len;
        }
        return cs;
    }

}
