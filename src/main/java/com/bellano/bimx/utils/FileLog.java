/*
 * Declares file-logging settings: an on switch, the log file name, a writer that starts out null,
 * and an HH:mm:ss time formatter.
 */
package com.bellano.bimx.utils;

import java.io.BufferedWriter;
import java.text.SimpleDateFormat;

public class FileLog {

    public static final boolean FILELOG = true;
    public static final String FILELOG_NAME = "bellano.log";

    private static BufferedWriter mBufferedWriter = null;

    private static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss");
}
