/*
 * Gathers static helpers for the app and its native side: conversion between Date and a seconds
 * offset from a fixed reference instant, UTC timestamp text and Unix seconds, file and folder
 * operations over java.io, app storage folder lookup through BaseApplication, URL composition,
 * Base64 and hex encoding, device identifiers, and a bridge that runs a native callback on the
 * main thread. No instance state exists; the only shared state is the static SDF formatter, set to
 * UTC in the static initializer before any method can use it. Folder moves and copies go through
 * CopyDirectoryRecursive and DeleteRecursive. Recursive listings go through GetAllFilesHelper,
 * which SystemIO_SizeOfAllFilesInFolder builds on. The storage folder getters create their folder
 * on each call and return a path ending in a slash, except GetShareFolder.
 */
package com.bellano.bxengine.utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.utils.FileSystem;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class BXHelper
{
	/**
	 * Shared by GetFileModificationDate, GetCurrentDate, FromUnixTime and ToUnixTime, so every
	 * timestamp string they produce or accept has this pattern, with 24-hour time and no zone
	 * suffix.
	 */
	private static SimpleDateFormat SDF = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	static
	{
		// Runs once at class load, before any static method can format or parse, so the text is
		// read and written as UTC whatever the device zone is.
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Helper methods for NSDate manipulation
	 */
	private static Date getNSDateReferenceDate()
	{
		// Rebuilds the reference instant on each call from a UTC calendar, so the result does not
		// depend on the device time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Month 0 is January; midnight, so the reference is the same on every call.
		calendar.set(2001, 0, 1, 0, 0, 0);
		// The six-field set leaves the millisecond field of the current time untouched, so without
		// this line the reference would drift by up to 999 ms between calls.
		calendar.set(Calendar.MILLISECOND, 0);

		Date referenceDate = calendar.getTime();

		return referenceDate;
	}

	/**
	 * Adds the offset to the reference instant in milliseconds. The cast truncates toward zero, so
	 * 1.2345 seconds becomes 1234 ms and sub-millisecond parts are lost. Negative input gives an
	 * instant before the reference.
	 */
	public static Date NSDateSecondsToDate(double inSeconds)
	{
		long referenceDateInMillies = getNSDateReferenceDate().getTime();
		long dateInMillies = (long)(inSeconds * 1000.0) + referenceDateInMillies;
		Date dateResult = new Date(dateInMillies);

		return dateResult;
	}

	/**
	 * Inverse of NSDateSecondsToDate. Dividing the millisecond difference by 1000.0 keeps
	 * fractions, so an instant 1500 ms after the reference returns 1.5, and earlier instants
	 * return negative values.
	 */
	public static double dateToNSDateSeconds(Date dateToConvert)
	{
		long referenceDateInMillies = getNSDateReferenceDate().getTime();
		long dateInMillies = dateToConvert.getTime();

		double deltaInSeconds = (dateInMillies - referenceDateInMillies) / 1000.0;

		return deltaInSeconds;
	}

	/**
	 * Helper methods for file manipulation
	 */
	public static String FindNextVersionForFileWithExtensionFixed(String file)
	{
		// Splits at the last dot and puts the version before the extension, trying the plain name
		// first. For doc.pdf it checks doc.pdf, then doc-1.pdf, doc-2.pdf and so on, and returns
		// the first path that does not exist. Without a dot the whole name is the stem and the
		// extension is empty.
		String fileWithoutExtension = file;
		String extension            = "";
		int i = 0;

		// find the file extension
		i = file.lastIndexOf('.');
		if (i >= 0)
		{
			fileWithoutExtension = file.substring(0, i);
			extension = file.substring(i);
		}

		// while a file with the current path exists, add a version number
		int versionNumber = 0;
		File currentFile = null;
		String filePath = null;
		do
		{
			StringBuilder filePathBuilder;
			if(versionNumber > 0)
			{
				filePathBuilder = new StringBuilder();
				filePathBuilder.append(fileWithoutExtension);
				filePathBuilder.append("-");
				filePathBuilder.append(versionNumber);
			}
			else
			{
				filePathBuilder = new StringBuilder();
				filePathBuilder.append(fileWithoutExtension);
			}

			filePathBuilder.append(extension);

			filePath = filePathBuilder.toString();
			currentFile = new File(filePath);

			// Incremented after the path is built, so the next try uses a number one higher; the
			// loop ends on the first path for which exists() is false.
			versionNumber++;
		}
		while (currentFile.exists());

		return filePath;
	}

	public static String GetPathLastComponent(String path)
	{
		// With no slash, lastIndexOf gives -1 and substring(0) returns the whole path; a path
		// ending in a slash returns an empty string.
		int last = path.lastIndexOf("/");

		String lastComponent = path.substring(last +1);

		return lastComponent;
	}

	/**
	 * Euclidean distance using only the first two elements of each array as x and y; (0,0) and
	 * (3,4) give 5.
	 */
	public static float distance(float[] pointA, float[] pointB) {
		double deltaX = pointA[0] - pointB[0];
		double deltaXSqr = Math.pow(deltaX, 2.0);

		double deltaY = pointA[1] - pointB[1];
		double deltaYSqr = Math.pow(deltaY, 2.0);

		return (float) Math.sqrt(deltaXSqr + deltaYSqr);
	}


	/**
	 * Edges count as inside: with x 0 and w 10, pX values 0 and 10 both pass.
	 */
	public  static boolean isInsideRect(float x, float y, float w, float h, float pX, float pY) {

		if( pX >= x && pX <= x + w){

			if( pY >= y && pY <= y + h){
				return true;
			}
		}

		return false;
	}

	public static boolean CreateFolder(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			Log.e(BXHelper.class.getSimpleName(), "CreateFolder () - path parameter is empty!");
			return false;
		}

		File dir = new File(path);
		// An existing path counts as success, so repeated calls return true; mkdirs also creates
		// any missing parent folders.
		if (dir.exists() || dir.mkdirs())
		{
			return true;
		}

		return false;
	}

	/**
	 * Checks both arguments and the source before opening anything, so a missing source never
	 * creates or truncates the destination. The output stream opens first and overwrites any file
	 * at to. Success means the destination exists after the copy. Any IOException is printed and
	 * gives false, and the streams that were opened are closed in finally.
	 */
	public static boolean CopyFileTo(String from, String to)
	{
		if (TextUtils.isEmpty(from))
		{
			Log.e(BXHelper.class.getSimpleName(), "CopyFileTo () - from parameter is empty!");
			return false;
		}
		if (TextUtils.isEmpty(to))
		{
			Log.e(BXHelper.class.getSimpleName(), "CopyFileTo () - to parameter is empty!");
			return false;
		}

		FileInputStream fromInputStream = null;
		FileOutputStream toOutputStream = null;
		try
		{
			File fileTo = new File(to);
			File fileFrom = new File(from);

			if (!fileFrom.exists())
			{
				Log.e(BXHelper.class.getSimpleName(), "CopyFileTo () - source file does'nt exist! from: " + from);
				return false;
			}

			toOutputStream = new FileOutputStream(fileTo);
			fromInputStream = new FileInputStream(fileFrom);

			FileSystem.copy(fromInputStream, toOutputStream);

			return fileTo.exists();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			if (toOutputStream != null)
				try
				{
					toOutputStream.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			if (fromInputStream != null)
				try
				{
					fromInputStream.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
		}

		return false;
	}

	public static boolean EraseFile(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			Log.e(BXHelper.class.getSimpleName(), "EraseFile () - file parameter is empty!");
			return false;
		}

		File file = new File(path);
		// A path that does not exist counts as erased, so only a failing delete returns false.
		if (!file.exists() || file.delete())
		{
			return true;
		}

		return false;
	}

	public static boolean EraseFolder(String dir)
	{
		if (TextUtils.isEmpty(dir))
		{
			Log.e(BXHelper.class.getSimpleName(), "EraseFolder () - dir parameter is empty!");
			return false;
		}

		// Removes the folder and everything under it; see DeleteRecursive for how a partial
		// failure is reported.
		return DeleteRecursive(new File(dir));
	}

	/**
	 * Moves by copying the whole tree with dates preserved and then deleting the source, rather
	 * than renaming. If the copy fails nothing is deleted. If the deletion fails, false is
	 * returned while the copy stays at the destination and part of the source may remain.
	 */
	public static boolean MoveFolder(String from, String to)
	{
		if (TextUtils.isEmpty(from))
		{
			Log.e(BXHelper.class.getSimpleName(), "MoveFolder () - from parameter is empty!");
			return false;
		}
		if (TextUtils.isEmpty(to))
		{
			Log.e(BXHelper.class.getSimpleName(), "MoveFolder () - to parameter is empty!");
			return false;
		}

		File fromDir = new File(from);
		File toDir = new File(to);

		// try to copy the directory to its destination
		if (CopyDirectoryRecursive(fromDir, toDir, true))
		{
			// try to delete the directory at its original location
			return DeleteRecursive(fromDir);
		}

		return false;
	}

	/**
	 * Copies the tree with file and folder dates preserved. Same-named files at the destination
	 * are overwritten, and other files already there are kept.
	 */
	public static boolean CopyFolder(String from, String to)
	{
		if (TextUtils.isEmpty(from))
		{
			Log.e(BXHelper.class.getSimpleName(), "CopyFolder () - from parameter is empty!");
			return false;
		}
		if (TextUtils.isEmpty(to))
		{
			Log.e(BXHelper.class.getSimpleName(), "CopyFolder () - to parameter is empty!");
			return false;
		}

		File fromDir = new File(from);
		File toDir = new File(to);

		// try to copy the directory to its destination
		return CopyDirectoryRecursive(fromDir, toDir, true);
	}

	/**
	 * Copies the bytes and then deletes the source. The delete runs only after the copy and a
	 * destination check, so a failed copy leaves the original in place. A true result needs the
	 * destination to exist and the source delete to succeed.
	 */
	public static boolean MoveFile(String from, String to)
	{
		if (TextUtils.isEmpty(from))
		{
			Log.e(BXHelper.class.getSimpleName(), "MoveFile () - from parameter is empty!");
			return false;
		}
		if (TextUtils.isEmpty(to))
		{
			Log.e(BXHelper.class.getSimpleName(), "MoveFile () - to parameter is empty!");
			return false;
		}

		try
		{
			File fileTo = new File(to);
			File fileFrom = new File(from);

			if (!fileFrom.exists())
			{
				Log.e(BXHelper.class.getSimpleName(), "MoveFile () - file, doesn't exist! from: " + from);
				return false;
			}

			FileOutputStream toOutputStream = new FileOutputStream(fileTo);
			FileInputStream fromInputStream = new FileInputStream(fileFrom);

			FileSystem.copy(fromInputStream, toOutputStream);

			toOutputStream.close();
			fromInputStream.close();

			// try to delete the previous file
			return (fileTo.exists() && fileFrom.delete());
		} catch (IOException e)
		{
			Log.e(BXHelper.class.getSimpleName(),
					"MoveFile () - Exception occurred! from: " + from + ", to: " + to);
			e.printStackTrace();
		}

		return false;
	}

	public static String GetDocumentsDirectory()
	{
		// Takes the context from the BaseApplication singleton, so no Context parameter is needed,
		// but the application instance must already exist.
		Context context = BaseApplication.getInstance().getApplicationContext();
		File externalFilesDirectory = context.getExternalFilesDir(null);

		File file = new File(externalFilesDirectory, "documents");

		String dir = file.getAbsolutePath();

		// A creation failure is only logged; the path is still returned.
		if (!BXHelper.CreateFolder(dir))
		{
			Log.w(BXHelper.class.getSimpleName(), "GetDocumentsDirectory () - Cannot create directory! dir: " + dir);
		}

		// The returned path ends with a slash, so callers can append file names directly.
		if (!dir.endsWith("/"))
			dir += "/";

		return dir;
	}

	// is public accessible
	public static String GetPublicDocumentsDirectory()
	{
		// Returns the same folder as GetDocumentsDirectory.
		return GetDocumentsDirectory();
	}

	// is private to app
	public static String GetPrivateDocumentsDirectory()
	{
		// Each of these three getters passes its own folder name to
		// GetApplicationSpecificPrivateDirectory, which creates the folder on demand.
		return GetApplicationSpecificPrivateDirectory("bimx_data");
	}

	// is private to app
	public static String GetDownloadDocumentsDirectory()
	{
		return GetApplicationSpecificPrivateDirectory("bimx_download");
	}

	// is private to app
	public static String GetTempFolder()
	{
		return GetApplicationSpecificPrivateDirectory("bimx_temp");
	}

	private static File getPathByPathsXmlFileItem(XmlResourceParser xmlFileItem)
    {
        // Maps one start tag of the share paths resource to a folder. Tags other than the five
        // known names, such as the enclosing root element, return null so the caller keeps
        // scanning. The path attribute is joined to the base folder, and an unavailable base
        // folder also yields null.
        File result = null;

        BaseApplication context =BaseApplication.getInstance();

        // map the paths xml tag to its base folder
        File baseFolder = null;
        switch (xmlFileItem.getName()) {
            case "files-path":
                baseFolder = context.getFilesDir();
                break;
            case "cache-path":
                baseFolder = context.getCacheDir();
                break;
            case "external-path":
                baseFolder = Environment.getExternalStorageDirectory();
                break;
            case "external-files-path":
                baseFolder = context.getExternalFilesDir(null);
                break;
            case "external-cache-path":
                baseFolder = context.getExternalCacheDir();
                break;
        }

        if (baseFolder != null) {
            String folderName = xmlFileItem.getAttributeValue(null, "path");
            result = new File(baseFolder, folderName);
        }
        return result;
    }

    /**
     * Walks the parse events of the share paths resource and stops at the first start tag that
     * maps to a folder, so only the first usable entry counts. Any exception falls back to the
     * external cache folder and then to the internal cache folder. The folder is created and
     * returned without a trailing slash, unlike the other folder getters.
     */
    public static String GetShareFolder()
    {
        BaseApplication context =  BaseApplication.getInstance();

        File result = null;

        try {
            // use the first path entry of the share paths xml
            XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.share_paths);
            int eventType = xmlResourceParser.getEventType();
            // Testing result here ends the walk right after a match instead of reading to the end
            // of the document.
            while (eventType  != XmlPullParser.END_DOCUMENT && result == null) {
                if (eventType  == XmlPullParser.START_TAG) {
                    result = getPathByPathsXmlFileItem(xmlResourceParser);
                }
                eventType  = xmlResourceParser.next();
            }
        } catch (Exception e) {
            // on failure fall back to the cache folder
            result = context.getExternalCacheDir();
            if (result == null) {
                result = context.getCacheDir();
            }
        }

        String folder = result.getAbsolutePath();

		CreateFolder(folder);
		return folder;
	}

	/**
	 * Returns false for an empty path as well as for a missing path or a regular file.
	 */
	public static boolean IsDirectory(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			Log.w(BXHelper.class.getSimpleName(), "IsDirectory () - file parameter is empty!");
			return false;
		}

		File file = new File(path);

		return file.isDirectory();
	}

	public static String GetFileModificationDate(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			Log.w(BXHelper.class.getSimpleName(), "GetFileModificationDate () - path parameter is empty!");
			return null;
		}

		// The calendar only carries the instant, and the text comes from SDF in UTC.
		// File.lastModified returns 0 for a missing file, so such a path formats as the Unix
		// epoch.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(new Date(new File(path).lastModified()));

		return SDF.format(calendar.getTime());
	}

	public static String GetCurrentDate()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		return SDF.format(calendar.getTime());
	}

	/**
	 * Integer division drops the milliseconds, so 1999 ms after the epoch gives 1.
	 */
	public static long CurrentUnixTime()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

		return calendar.getTimeInMillis() / 1000;
	}

	/**
	 * Multiplies seconds by 1000 and formats in UTC, so 100 gives the text for one minute forty
	 * seconds after the epoch.
	 */
	public static String FromUnixTime(long unixTime)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(unixTime * 1000);

		return SDF.format(calendar.getTime());
	}

	/**
	 * Parses text in the SDF pattern as UTC and returns whole seconds. Any failure, including null
	 * input, is printed and returns 0, the same value the epoch text yields.
	 */
	public static long ToUnixTime(String unixTimeStr)
	{
		try
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date date = SDF.parse(unixTimeStr);

			calendar.setTime(date);

			return calendar.getTimeInMillis() / 1000;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return 0;
	}

	/**
	 * Lists the direct children that are not directories and whose names do not start with a dot,
	 * as absolute paths. Any failed precondition returns an empty list rather than null, and the
	 * order is whatever listFiles returns.
	 */
	public static ArrayList<String> GetFilesInDirectory(String path)
	{
		ArrayList<String> files = new ArrayList<String>();

		if (TextUtils.isEmpty(path))
		{
			Log.w(BXHelper.class.getSimpleName(), "GetFilesInDirectory () - path parameter is empty!");
			return files;
		}

		File dir = new File(path);
		if (!dir.exists())
		{
			Log.w(BXHelper.class.getSimpleName(), "GetFilesInDirectory () - path doesn't exist! path: " + path);
			return files;
		}
		if (!dir.isDirectory())
		{
			Log.w(BXHelper.class.getSimpleName(), "GetFilesInDirectory () - path is not a directory! path: " + path);
			return files;
		}

		File[] fs = dir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				return !f.isDirectory() && !f.getName().startsWith(".");
			}
		});
		for (File f : fs)
		{
			files.add(f.getAbsolutePath());
		}

		return files;
	}

	/**
	 * Like GetFilesInDirectory but keeps only directories, without recursion. With skipHidden
	 * false, dot-named folders are included too.
	 */
	public static ArrayList<String> GetDirectoriesInDirectory(final String path,
															  final boolean skipHidden)
	{
		ArrayList<String> files = new ArrayList<String>();

		if (TextUtils.isEmpty(path))
		{
			Log.w(BXHelper.class.getSimpleName(), "GetDirectoriesInDirectory () - path parameter is empty!");
			return files;
		}

		File fileDir = new File(path);
		if (!fileDir.exists())
		{
			Log.w(BXHelper.class.getSimpleName(), "GetDirectoriesInDirectory () - path doesn't exist! path: " + path);
			return files;
		}
		if (!fileDir.isDirectory())
		{
			Log.w(BXHelper.class.getSimpleName(), "GetDirectoriesInDirectory () - path is not a directory! path: " + path);
			return files;
		}

		File[] fs = fileDir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				if (f.isDirectory())
				{
					return (!skipHidden || !f.getName().startsWith("."));
				}

				return false;
			}
		});
		for (File f : fs)
		{
			files.add(f.getAbsolutePath());
		}

		return files;
	}

	/**
	 * Cuts at the last dot anywhere in the string, so a/b.txt gives a/b and the directory part is
	 * kept.
	 */
	public static String GetOnlyFileName(String path)
	{
		int i = path.lastIndexOf(".");
		if (i != -1)
		{
			return path.substring(0, i);
		}

		return path;
	}

	/**
	 * Splits on literal dots and returns the last piece: a.tar.gz gives gz. A name with no dot
	 * gives null, and so does a trailing dot, because split drops trailing empty strings.
	 */
	public static String GetFileExtension(String path)
	{
		String[] splitted = path.split("\\.");
		if (splitted.length > 1)
			return splitted[splitted.length - 1];
		return null;
	}

	/**
	 * File.length returns 0 for a missing file, so empty and absent files give the same result.
	 */
	public static long GetFileSize(String file)
	{
		File f = new File(file);
		return f.length();
	}

	/**
	 * Unlike FindNextVersionForFileWithExtensionFixed, the number goes after the whole name: for
	 * doc.pdf it tries doc.pdf, doc.pdf-1, doc.pdf-2 and returns the first free path.
	 */
	public static String FindNextVersionForFile(String file)
	{
		String tmp = file;
		int i = 1;

		// while a file with the current path exists, add a version number
		File f = new File(tmp);
		while (f.exists())
		{
			tmp = file + "-" + i;
			f = new File(tmp);
			i++;
		}

		return f.getPath();
	}

	/**
	 * Compares the exact text after the last slash. Split drops trailing empty strings, so a/b/
	 * still compares against b.
	 */
	public static boolean MatchesFileName(String file, String fileName)
	{
		String[] splitted = file.split("/");
		String last = splitted[splitted.length - 1];
		return fileName.equals(last);
	}

	/**
	 * Tests the last component with contains, so the prefix can match anywhere in the name: for
	 * a/xbc, prefix b returns true.
	 */
	public static boolean StartsWith(String file, String prefix)
	{
		String[] splitted = file.split("/");
		String last = splitted[splitted.length - 1];
		return last.contains(prefix);
	}

	/**
	 * Returns everything before the last slash: a/b/c gives a/b, /x gives an empty string, and a
	 * path with no slash gives null.
	 */
	public static String GetPathWithoutLastComponent(String path)
	{
		int last = path.lastIndexOf("/");
		if(last >= 0)
			return path.substring(0, last);

		return null;
	}

	/**
	 * Returns all the files of the directory recursively.
	 */
	public static ArrayList<String> GetAllFilesInDirectoriesOrSubDirectories(String path)
	{
		// A missing path or a non-directory yields an empty list and a logged warning.
		ArrayList<String> files = new ArrayList<String>();
		GetAllFilesHelper(files, path);

		return files;
	}

	/**
	 * Works depth first and removes children before their folder, since delete fails on a
	 * non-empty directory. The first item that cannot be removed stops the walk and returns false,
	 * and items already deleted stay gone.
	 */
	private static boolean DeleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			for (String fileName : fileOrDirectory.list())
			{
				File file = new File(fileOrDirectory, fileName);
				boolean success;
				if (file.isDirectory())
				{
					success = DeleteRecursive(file);
				} else
				{
					success = file.delete();
				}

				if (!success)
					return false;
			}
		}

		return fileOrDirectory.delete();
	}

	/**
	 * Prefers the app-specific folder on external storage and falls back to an internal folder
	 * from getDir with mode 0 when getExternalFilesDir returns null. The returned path ends with a
	 * slash, and creation failures are only logged.
	 */
	private static String GetApplicationSpecificPrivateDirectory(String dirName) {

		BaseApplication app = BaseApplication.getInstance();

		File externalFilesDir = app.getExternalFilesDir(dirName);
		File dir = externalFilesDir != null ? externalFilesDir : app.getDir(dirName, 0);
		String dirPath =  dir.getAbsolutePath() + "/";

		if (!BXHelper.CreateFolder(dirPath))
		{
			Log.w(BXHelper.class.getSimpleName(),
					"GetApplicationSpecificPrivateDirectory () - Cannot create directory! dir: " + dirPath);
		}
		return dirPath;
	}

	/**
	 * Collects into the shared files list. The filter recurses into each subdirectory as listFiles
	 * offers it and then rejects it, so directories never appear and a subdirectory's files land
	 * before the current folder's own files. Unlike GetFilesInDirectory, dot-named files are kept.
	 */
	private static ArrayList<String> GetAllFilesHelper(final ArrayList<String> files, String path)
	{
		File dir = new File(path);
		if (!dir.exists())
		{
			Log.w(BXHelper.class.getSimpleName(), "GetAllFilesHelper () - path doesn't exist! path: " + path);
			return files;
		}
		if (!dir.isDirectory())
		{
			Log.w(BXHelper.class.getSimpleName(), "GetAllFilesHelper () - path is not a directory! path: " + path);
			return files;
		}

		File[] fs = dir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File f)
			{
				if (f.isDirectory())
				{
					// the sub-directory's files are added to the same list
					GetAllFilesHelper(files, f.getPath());
					return false;
				}

				return true;
			}
		});
		for (File f : fs)
		{
			files.add(f.getAbsolutePath());
		}

		return files;
	}

	/**
	 * Checks the source listing and the destination before copying anything, and creates the
	 * destination with its parents if needed. It returns false at the first failure and leaves
	 * whatever was already copied.
	 */
	private static boolean CopyDirectoryRecursive(File srcDir, File destDir, boolean preserveFileDate)
	{
		// recursively copy all the files and their contents
		File[] files = srcDir.listFiles();
		if (files == null)
		{
			Log.e(BXHelper.class.getSimpleName(),
					"CopyDirectoryRecursive () - Failed to list contents of srcDir! srcDir: " + srcDir);
			return false;
		}
		if (destDir.exists())
		{
			if (!destDir.isDirectory())
			{
				Log.e(BXHelper.class.getSimpleName(),
						"CopyDirectoryRecursive () - Destination exists but is not a directory! destDir: " + destDir);
				return false;
			}
		} else
		{
			// mkdirs returns false if the folder appeared in the meantime, so isDirectory confirms
			// before this counts as a failure.
			if (!destDir.mkdirs() && !destDir.isDirectory())
			{
				Log.e(BXHelper.class.getSimpleName(),
						"CopyDirectoryRecursive () - Cannot create destination directory! destDir: " + destDir);
				return false;
			}
		}

		if (!destDir.canWrite())
		{
			Log.e(BXHelper.class.getSimpleName(),
					"CopyDirectoryRecursive () - Cannot write destination! destDir: " + destDir);
			return false;
		}

		for (File obj : files)
		{
			File dstFile = new File(destDir, obj.getName());
			if (obj.isDirectory())
			{
				// copy sub-directory
				if (!CopyDirectoryRecursive(obj, dstFile, preserveFileDate))
				{
					return false;
				}
			} else
			{
				// copy the file
				try
				{
					FileOutputStream dstStream = new FileOutputStream(dstFile);
					FileInputStream srcStream = new FileInputStream(obj);

					FileSystem.copy(srcStream, dstStream);

					dstStream.close();
					srcStream.close();

					if (!dstFile.exists())
					{
						Log.e(BXHelper.class.getSimpleName(),
								"CopyDirectoryRecursive () - Failed to copy file! path: " + dstFile.getAbsolutePath());
						return false;
					}

					if (preserveFileDate)
					{
						// Runs after the streams are closed; writing after this call would update
						// the time again.
						dstFile.setLastModified(obj.lastModified());
					}
				}
				catch (IOException e)
				{
					Log.e(BXHelper.class.getSimpleName(),
							"CopyDirectoryRecursive () - Failed to copy file! Exception occurred! path: " + dstFile.getAbsolutePath());
					return false;
				}
			}
		}

		if (preserveFileDate)
		{
			// Set after all children are written, because adding files to the folder changes its
			// own modification time.
			destDir.setLastModified(srcDir.lastModified());
		}
		return true;
	}

	/**
	 * URL helpers
	 */
	public static String URL_ComposeURL(String baseURL, String relativePath)
	{
		// Joins relativePath under the base path. A trailing slash is forced on the base and on
		// its path, and one leading slash is removed from relativePath, so base path /v1 with
		// /items becomes /v1/items instead of replacing the base path. A relativePath of a single
		// slash is kept as is. Syntax errors are printed and give an empty string.
		try
		{
			URI url;

			// in case it is only the domain, append a trailing slash
			if (!baseURL.endsWith("/"))
				baseURL = baseURL + "/";

			url = new URI(baseURL);

			String path = url.getPath();

			if (path != null && path.length() > 0 && path.charAt(path.length() - 1) != '/')
			{
				path = path.concat("/");
			}

			// remove starting slash if it exists
			if (relativePath.length() > 1 && relativePath.charAt(0) == '/')
			{
				relativePath = relativePath.substring(1);
			}

			// append relative path
			URI resolved = url.resolve(new URI(path + relativePath));

			return resolved.toString();
		} catch (URISyntaxException syntaxException)
		{
			syntaxException.printStackTrace();
		}

		return new String();
	}

	/**
	 * Composes the path first, then appends every map entry as a query parameter; any failure
	 * gives an empty string.
	 */
	@SuppressWarnings("rawtypes")
	public static String URL_ComposeURL(String baseURL, String relativePath, HashMap paramsDict)
	{
		try
		{
			String finalURL = URL_ComposeURL(baseURL, relativePath);
			Uri uri = Uri.parse(finalURL);
			return URL_ComposeURL(uri, paramsDict);
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * Converts the java.net.URI through its string form and delegates to the Uri overload below.
	 */
	@SuppressWarnings("rawtypes")
	public static String URL_ComposeURL(URI baseURL, HashMap paramsDict)
	{
		try
		{
			String baseURLString = baseURL.toString();
			Uri uri = Uri.parse(baseURLString);
			return URL_ComposeURL(uri, paramsDict);

		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * appendQueryParameter encodes each key and value. Values are cast to String, so a non-String
	 * value throws, is printed and gives an empty string. Parameter order follows HashMap
	 * iteration order, not insertion order.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static String URL_ComposeURL(Uri baseURL, HashMap paramsDict)
	{
		try
		{
			Uri.Builder uriBuilder = baseURL.buildUpon();

			Set<String> keys = paramsDict.keySet();
			// now iterating over keys only
			for (String key : keys)
			{
				String value = (String) paramsDict.get(key);
				uriBuilder = uriBuilder.appendQueryParameter(key, value);
			} // for loop

			Uri resultingURL = uriBuilder.build();

			return resultingURL.toString();
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
	 * plus signs. It encodes the whole string, slashes and colons included.
	 */
	public static String URL_Encode(String fullURL)
	{
		try
		{
			return URLEncoder.encode(fullURL);
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		return new String();
	}

	public static String URL_URLByDeletingPath(String input)
	{
		// Keeps only scheme and authority and drops path, query and fragment; the authority
		// includes any port and user info.
		Uri inputURL = Uri.parse(input);

		return inputURL.getScheme() + "://" + inputURL.getAuthority();
	}

	/**
	 * Common utility functions
	 */
	public static String Common_GenerateGUID()
	{
		// A random version 4 UUID in its 36-character hyphenated form.
		try
		{
			return UUID.randomUUID().toString();
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * Localizes the input value
	 *
	 * @param inID number of the zr_res_ string resource
	 * @return Localized value
	 */
	public static String Common_LocalizedString(int inID)
	{
		// Builds the resource name from the number and resolves it by name at run time.
		// getIdentifier returns 0 for an unknown name, and getString then throws
		// Resources.NotFoundException, which is not caught here.
		String resName = "zr_res_" + inID;

		int strId = BaseApplication.getInstance().getResources().getIdentifier(resName, "string", BaseApplication.getInstance().getPackageName());

		return BaseApplication.getInstance().getResources().getString(strId);
	}

	/**
	 * Data helpers
	 */
	public static String Data_ToBase64(byte[] data)
	{
		// NO_WRAP keeps the output on one line, with no line breaks.
		try
		{
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	public static byte[] Data_FromBase64(String base64Data)
	{
		try
		{
			// Any decoding error, including malformed or null input, is printed and gives an empty
			// array.
			return Base64.decode(base64Data.getBytes("utf-8"), Base64.NO_WRAP);
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new byte[0];
	}

	/**
	 * Returns the device name
	 */
	public static String Device_GetDeviceName()
	{
		try
		{
			// Returns the build fingerprint string, not a model name.
			return Build.FINGERPRINT;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * The app vendor ID
	 */
	public static String Device_GetVendorID()
	{
		try
		{
			// Joins the package name and the build fingerprint with an underscore, so every
			// install of the same app on the same build gets the same value.
			return Device_GetBundleID() + "_" + Build.FINGERPRINT;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * Returns app bundle id
	 */
	public static String Device_GetBundleID()
	{
		try
		{
			String packageName = BaseApplication.getInstance().getPackageName();
			return packageName;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * Returns the device language code, e.g. en-US
	 */
	public static String Device_GetLanguageCode()
	{
		try
		{
			// Only underscores are replaced, so locales with script or variant parts keep the rest
			// of Locale.toString's form.
			return Locale.getDefault().toString().replace('_', '-');
		} catch (Throwable t)
		{
			t.printStackTrace();
		}

		return new String();
	}

	/**
	 * Helper methods for communication with the native side
	 */
	public static void Threading_RunOnMainThread(final int inCallbackId)
	{
		// Posts to the main looper and returns at once. The native hook later runs on the main
		// thread with the same id, after work already queued there.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			public void run()
			{
				Threading_RunOnMainThreadHook(inCallbackId);
			}
		});
	}

	public static long SystemIO_SizeOfAllFilesInFolder(String folder)
	{
		long result = 0;

		// Sums the byte lengths of every file in the tree; a missing or non-directory folder gives
		// 0.
		ArrayList<String> fileList = BXHelper.GetAllFilesInDirectoriesOrSubDirectories(folder);
		for (String file : fileList)
		{
			File f = new File(file);
			if (!f.isDirectory())
			{
				result += f.length();
			}
		}

		return result;
	}

	/**
	 * Native hook run on the main thread
	 */
	private native static void Threading_RunOnMainThreadHook(int inCallbackId);

	/**
	 * Indexed by a nibble value from 0 to 15.
	 */
	private static final char[] HEX_CHARS_UPPER_CASE = "0123456789ABCDEF".toCharArray();
	private static final char[] HEX_CHARS_LOWER_CASE = "0123456789abcdef".toCharArray();

	public static String bytesToHexStringUpperCase(byte[] data)
	{
		int sourceLength = data.length;
		char[] result = new char[2*sourceLength];
		int j = 0;

		for (int i= 0; i< sourceLength; i++)
		{
			// Masking undoes the sign extension of Java's signed byte, so byte -1 becomes 255 and
			// maps to FF rather than a negative index. The high nibble comes from the unsigned
			// shift, the low nibble from the mask, so 0x0A gives 0A.
			int input = 0xFF & data[i];
			result[j++] = HEX_CHARS_UPPER_CASE[input >>> 4];
			result[j++] = HEX_CHARS_UPPER_CASE[input  & 0x0F];
		}

		return new String(result);
	}

	public static String bytesToHexStringLowerCase(byte[] data)
	{
		int sourceLength = data.length;
		char[] result = new char[2*sourceLength];
		int j = 0;

		for (int i= 0; i< sourceLength; i++)
		{
			// Same conversion with lower-case digits, so byte -1 gives ff.
			int input = 0xFF & data[i];
			result[j++] = HEX_CHARS_LOWER_CASE[input >>> 4];
			result[j++] = HEX_CHARS_LOWER_CASE[input  & 0x0F];
		}

		return new String(result);
	}

}
