/*
 * Static helpers for the autotest code: they build the path of the BIMx Documents folder under
 * external storage, anew on each call, and read this process's memory totals.
 */
package com.bellano.bimx;

import android.os.Debug;
import android.os.Environment;

import java.io.File;

public class GSAutoTestUtils {

    private static final String TAG = "GSAutoTestUtils";

    public GSAutoTestUtils () {    	
    }
    
    public static void GetNone() {
        File f = new File(Environment.getExternalStorageDirectory(), "BIMx Documents");
    	String pPrefix = f.getAbsolutePath();
    }

    /**
     * Length of the BIMx documents directory path.
     */
    public static int GetBIMxDocumentsDirectoryLength() {
        File f = new File(Environment.getExternalStorageDirectory(), "BIMx Documents");
    	String pPrefix = f.getAbsolutePath();
    	// Counts the UTF-16 chars of the absolute path, which differs from its UTF-8 byte length
    	// when the path has non-ASCII characters.
    	return pPrefix.length();
    }
    
    public static String GetBIMxDocumentsDirectory() {
        File f = new File(Environment.getExternalStorageDirectory(), "BIMx Documents");
    	return f.getAbsolutePath();
    }
    
    public static int[] GetMemoryInfo()
    {
    	Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
    	Debug.getMemoryInfo(memInfo);
    	int iOut[];
    	// Fixed order: total private dirty, total PSS, total shared dirty, each in kB as
    	// Debug.MemoryInfo reports them.
    	iOut = new int[] { memInfo.getTotalPrivateDirty(),
    					   memInfo.getTotalPss(),
    					   memInfo.getTotalSharedDirty()};
    	return iOut;
    }
}
