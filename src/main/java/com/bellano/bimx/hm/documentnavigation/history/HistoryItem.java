/*
 * Base entry of a navigation history, holding an image, an image path, visibility, a scale flag, a
 * name and a zones flag. Only the name, visibility and zones flag go through JSON; subclasses add
 * their own keys on top of toJSON and the JSON constructor. PNG bytes are read from imagePath each
 * time they are asked for. is2D and is3D tell subclasses apart by their runtime type.
 */
package com.bellano.bimx.hm.documentnavigation.history;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryItem {

	private Bitmap		image;
	private String			imagePath;
	boolean			playAnimation;
	
	private boolean			mVisible;
	private boolean			mCalculateScale;
    private String          mName;
    private boolean         mZonesEnabled;
	
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_VISIBLE = "visible";
    private static final String JSON_KEY_ZONES_ENABLED = "zonesEnabled";

    /**
     * Starts visible with no animation; zones stay off by field default.
     */
    public HistoryItem() {
        mVisible			= true;
        playAnimation		= false;
	}

	/**
	 * Missing keys fall back to visible = true and zones off; a missing name becomes the empty
	 * string from optString.
	 */
	public HistoryItem(JSONObject json) {
		setName(json.optString(JSON_KEY_NAME));
		setVisible(json.has(JSON_KEY_VISIBLE) ? json.optBoolean(JSON_KEY_VISIBLE) : true);
		setZonesEnabled(json.has(JSON_KEY_ZONES_ENABLED) ? json.optBoolean(JSON_KEY_ZONES_ENABLED) : false);
    }
    
	/**
	 * Writes only the name, visibility and zones flag; the image, image path and scale flag are
	 * not saved.
	 */
	public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_NAME, mName);
            json.put(JSON_KEY_VISIBLE, mVisible);
            json.put(JSON_KEY_ZONES_ENABLED, mZonesEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }	
	
	public void setImage(Bitmap b) {
		this.image = b; 
	}
	
	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public String getImagePath()
	{
		return imagePath;
	}
	
	/**
	 * Returns null instead of throwing when the file cannot be read, so callers must check for
	 * null.
	 */
	public byte[] getImagePngRawBytes() {
		try {
			return readFile(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static byte[] readFile(String imagePath) throws IOException {

		return readFile(new File(imagePath));

	}

	/**
	 * Reads the whole file into one array; the finally block closes the file even when the read
	 * fails.
	 */
	public static byte[] readFile(File imagePath) throws IOException {

		RandomAccessFile f = new RandomAccessFile(imagePath, "r");
		try {
			// Get and check length
			long longlength = f.length();
			// The cast-and-compare catches sizes above Integer.MAX_VALUE: for example,
			// 3,000,000,000 bytes casts to -1,294,967,296 and fails the check.
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			// Read file and return data
			byte[] data = new byte[length];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}

	}
	
	/**
	 * Decided by the runtime subclass, not by a stored flag.
	 */
	public boolean is2D () {
		return this instanceof HistoryItem2D;
	}

	public boolean is3D () {
		return this instanceof HistoryItem3D;
	}

	public void setCalculateScale(boolean calculateScale) {
		this.mCalculateScale = calculateScale;
	}
	
	public boolean isCalculateScale() {
		return mCalculateScale;
	}

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

    public boolean isZonesEnabled() {
        return mZonesEnabled;
    }

    public void setZonesEnabled(boolean zonesEnabled) {
        mZonesEnabled = zonesEnabled;
    }
}
