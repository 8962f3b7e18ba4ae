package com.bellano.bimx.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCache {

    private static final String TAG = "AssetCache";

    private File mCacheDir;
    private AssetManager mAssetManager;

    public AssetCache(Context context) {
        mCacheDir = FileSystem.getDataDir(context);
        mAssetManager = context.getAssets();
    }

    public void extractResources() {
        try {
            // Unpacking runs only when some listed asset is missing, so a complete extraction is
            // not redone at startup.
            if (!checkAllFilesOk("extract", mCacheDir)) {
                unpackFiles("extract", mCacheDir.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getCacheDirectory() {
        return mCacheDir;
    }

    /**
     * AssetManager.open fails on directory paths, so a failed open marks a directory; an
     * unreadable file is also reported as one.
     */
    private boolean isDirectory(String filepath) {
        boolean isDirectory = true;
        try {
            InputStream is = mAssetManager.open(filepath);
            is.close();
            isDirectory = false;
        } catch (Throwable e) {
            // Assets that cannot be opened are treated as directories.
        }
        return isDirectory;
    }

    /**
     * Only existence is checked, not size or content, so a partially written file from an
     * interrupted copy counts as present.
     */
    private boolean checkAllFilesOk(String source, File destination) throws IOException {
        if (!destination.exists()) {
            return false;
        }

        // An empty asset folder passes without its destination folder being checked.
        for (String item : mAssetManager.list(source)) {
            File s = new File(source, item);
            String fromFile = s.toString();
            File d = new File(destination, item);
            if (isDirectory(fromFile)) {
                if (!checkAllFilesOk(fromFile, d)) {
                    return false;
                }
            } else {
                if (!d.exists()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Destination directories are never created here, so the FileOutputStream for a file in a
     * missing subfolder throws and stops the whole unpack.
     */
    private void unpackFiles(String source, String destination) throws IOException {
        for (String item : mAssetManager.list(source)) {
            File s = new File(source, item);
            String fromFile = s.toString();
            File d = new File(destination, item);
            if (isDirectory(fromFile)) {
                unpackFiles(fromFile, d.toString());
            } else {
                InputStream is = null;
                OutputStream os = null;

                try {
                    is = mAssetManager.open(fromFile);
                    os = new FileOutputStream(d);
                    // Each existing file is overwritten in full; an IOException from either close
                    // skips closing the other stream.
                    FileSystem.copy(is, os);
                } finally {
                    if (is != null) is.close();
                    if (os != null) os.close();
                }
            }
        }
    }

    /**
     * Returns false on any open or copy failure; errors while closing are only logged and do not
     * change a true result.
     */
    public static boolean unpackAssetFile(AssetManager assetManager, String sourceFile, File destinationFolder, String destinationFile) {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = assetManager.open(sourceFile);
            File d = new File(destinationFolder, destinationFile);
            os = new FileOutputStream(d);
            FileSystem.copy(is, os);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
