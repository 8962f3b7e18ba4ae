/*
 * Keeps the list of models this device holds a license for, and stores it as one JSON string
 * through ProductRegistryStorage. Each entry carries a license string made by computeChecksum, a
 * SHA-1 over a per-device id followed by the model name. That makes an entry valid only on the
 * device that wrote it, and importFromJson drops entries whose stored license does not match. load
 * and save both set up that id first, because computeChecksum depends on it. registerProLicenseFor
 * changes only the in-memory list, so save must be called afterwards to persist it.
 */
package com.bellano.bimx.iab;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductRegistry {
	private static final String LOG_TAG = "ProductRegistry";

	private static final String JSON_REGISTRY_VERSION = "version";
	private static final String JSON_KEY_ITEMS = "items";
	private static final String JSON_KEY_ITEM_NAME = "name";
	private static final String JSON_KEY_ITEM_DATE = "date";
	private static final String JSON_KEY_ITEM_HASH = "license";
	
	/**
	 * Written into every export; a different version on import only logs a warning and the data is
	 * still read.
	 */
	private static final int JSON_DATA_VERSION = 1;
	
	private ProductRegistryStorage mStorage;
	private ArrayList<ProductRegistryItem> mLicensedModels = new ArrayList<ProductRegistryItem>();
	/**
	 * Null until checkDeviceSpecificUid runs; computeChecksum reads it, so any checksum taken
	 * before load or save would fail.
	 */
	private String mUid;
	
	/*
	 * Public methods.
	 */		
	
	public ProductRegistry ()
	{
		super();
		mStorage = new ProductRegistryStorage();
	}
	
	public boolean load (Context context)
	{
		//check parameters
		if (context == null)
		{
			Log.e (LOG_TAG, "load: missing context parameter");
			return false;
		}
		
		checkDeviceSpecificUid (context);
		
		String loadedJSON = mStorage.loadJSon (context);
		// The storage sets its finished flag on every exit, so this catches both a missing context
		// and an empty stored value, which leave success false.
		if (mStorage.isLoadFinished() && !mStorage.isLoadSuccess())
		{
			Log.e (LOG_TAG, "load: failed to get json");
			return false;
		}
		
		// When nothing was ever stored there is no JSON to import, and the method returns true
		// while the list stays as it was.
		if (!mStorage.isLoadNotFound()) {
			if (!importFromJson(loadedJSON))
			{
				Log.e (LOG_TAG, "load: failed to import json data");
				return false;
			}
		}
		
		return true;
	}
	
	public boolean save (Context context)
	{
		XLog.i(LOG_TAG, "saving share link license file");

		//check parameters
		if (context == null)
		{
			XLog.e (LOG_TAG, "save: missing context parameter");
			return false;
		}

		checkDeviceSpecificUid (context);
		
		String jsonData = exportToJson();
		if (jsonData == null)
		{
			XLog.e (LOG_TAG, "save: failed to export data");
			return false;
		}
		
		if (!mStorage.saveJson (context,jsonData))
		{
			XLog.e (LOG_TAG, "save: failed to import json data");
			return false;
		}
		
		return true;
	}
	
	public boolean registerProLicenseFor (String modelName, Date purchaseDate)
	{
		//check parameters
		if (modelName == null || modelName.trim().length() == 0)
		{
			XLog.e (LOG_TAG, "registerProLicenseFor: missing parameter modelName");
			return false;			
		}
		if (purchaseDate == null)
		{
			XLog.e (LOG_TAG, "registerProLicenseFor: missing parameter date");
			return false;			
		}
		
		// The date is converted once here; addItem rejects a negative result.
		double purchaseDateInNSSeconds = BXHelper.dateToNSDateSeconds (purchaseDate);
		
		// A model that is already registered is refused rather than replaced, so its first
		// purchase date is kept.
		ProductRegistryItem lookedUpItem = lookUpItemByName(modelName);
		if (lookedUpItem != null)
		{
			XLog.w(LOG_TAG, "registerProLicenseFor: model already registered=" + lookedUpItem);
			return false;
		}
		
		// The license string is built from the current device id, so this entry only passes the
		// check in importFromJson on the same device.
		return addItem (modelName,purchaseDateInNSSeconds,computeChecksum(modelName));
	}
	
	private boolean addItem (String modelName, double purchaseDateInNSSeconds, String licenseKey)
	{
		//check parameters
		if (modelName == null || modelName.length() == 0)
		{
			XLog.e(LOG_TAG, "addItem: invalid name parameter");
			return false;
		}
		if (licenseKey == null || licenseKey.length() == 0)
		{
			XLog.e(LOG_TAG, "addItem: invalid hash parameter");
			return false;
		}
		
		if (purchaseDateInNSSeconds < 0.0)
		{
			XLog.e(LOG_TAG, "addItem: invalid date parameter="+purchaseDateInNSSeconds);
			return false;
		}	
		
		return addItem(modelName,purchaseDateInNSSeconds,licenseKey,mLicensedModels);
	}
	
	public boolean isModelLicensed (String modelName)
	{
		//check parameters
		if (modelName == null || modelName.length() == 0)
		{
			XLog.e(LOG_TAG, "isModelLicensed: invalid name parameter");
			return false;
		}	
		
		// A model counts as licensed if any entry matches its name exactly; the stored license
		// string is not checked again here, because importFromJson already dropped entries that
		// fail that check.
		boolean modelLicensed = false;
		ProductRegistryItem lookedUpModel = lookUpItemByName (modelName);
		if (lookedUpModel != null)
		{
			modelLicensed = true;
		}
		return modelLicensed;
	}
	
	public ProductRegistryItem lookUpItemByName (String name)
	{
		//check parameters
		if (name == null || name.length() == 0)
		{
			XLog.e(LOG_TAG, "lookUpItemByName: invalid name parameter");
			return null;
		}	
		
		return lookUpItemByName(name, mLicensedModels);
	}
	
	/*
	 * Private methods.
	 */	
	
	private ProductRegistryItem lookUpItemByName (String name, ArrayList<ProductRegistryItem> registry)
	{
		ProductRegistryItem itemFound = null;
		
		// Linear scan that returns the first entry whose name matches exactly and is
		// case-sensitive; addItem keeps names unique, so at most one can match.
		for(ProductRegistryItem iterator : registry)
		{
			if (iterator.isName (name))
			{
				itemFound = iterator;
				break;
			}
		}	
		return itemFound;
	}
	
	private boolean addItem (String name, double date, String licenseKey, ArrayList<ProductRegistryItem> registry)
	{
		//check parameters
		if (name == null || name.length() == 0)
		{
			XLog.e(LOG_TAG, "addItem: invalid name parameter");
			return false;
		}
		if (licenseKey == null || licenseKey.length() == 0)
		{
			XLog.e(LOG_TAG, "addItem: invalid hash parameter");
			return false;
		}
		
		if (date < 0.0)
		{
			XLog.e(LOG_TAG, "addItem: invalid date parameter="+date);
			return false;
		}

		// Duplicates are refused here as well, so a JSON list with the same name twice keeps only
		// the first entry.
		ProductRegistryItem foundItem = lookUpItemByName(name, registry);
		if (foundItem != null)
		{
			XLog.e(LOG_TAG, "addItem failed: duplicate filename ignored="+name);
			return false;
		}
						
		return registry.add (new ProductRegistryItem(name,date,licenseKey));
	}

	private boolean importFromJson (String jsonEncodedRegistry)
	{
		// Entries are built into a fresh list and only swapped in at the end, so a parse error
		// partway through leaves the current list untouched.
		ArrayList<ProductRegistryItem> items = new ArrayList<ProductRegistryItem>();
		
		try
		{
			JSONObject jsonObject = new JSONObject(jsonEncodedRegistry);
			int version = jsonObject.getInt(JSON_REGISTRY_VERSION);
			if (version != JSON_DATA_VERSION)
			{
				XLog.w(LOG_TAG, "version info of purchased products list and product registry do not match (" + version + " != " + JSON_DATA_VERSION + ")");
			}
			JSONArray productsArray = jsonObject.getJSONArray (JSON_KEY_ITEMS);
			for (int index = 0 ; index < productsArray.length() ; index++)
			{
				JSONObject jsonPart = productsArray.getJSONObject(index);
				boolean itemImported;
				if (jsonPart != null && jsonPart.has(JSON_KEY_ITEM_NAME) && 
					jsonPart.has(JSON_KEY_ITEM_DATE) && jsonPart.has(JSON_KEY_ITEM_HASH))
				{
					String name = jsonPart.getString (JSON_KEY_ITEM_NAME);
					String dateStr = jsonPart.getString (JSON_KEY_ITEM_DATE);
					String hash = jsonPart.getString (JSON_KEY_ITEM_HASH);

					// The date is stored as a string, for example "5.0E8" from exportToJson, and
					// parsed back to a double here.
					double date = Double.parseDouble(dateStr);
					
					// Only add license if it is valid.
					String computedHash = computeChecksum(name);
					// Recomputes the license from this device's id and the name; an entry copied
					// from another device, or with an edited name, fails this check and is skipped
					// on its own, while the other entries still load.
					boolean validHash = computedHash != null && computedHash.contentEquals(hash);
					if (validHash) {
						itemImported = addItem (name,date,hash,items);
					} else {
						XLog.e(LOG_TAG, "invalid or corrupt model license for=" + name + " computed hash=" + computedHash + " stored=" + hash);
						itemImported = false;
					}
				}
				else
				{
					itemImported = false;
				}

				if (!itemImported)
				{
					XLog.e(LOG_TAG, "importFromJson: failed to re-create product (index=" + index + ") from json=" + jsonEncodedRegistry);
				}
			}
		}
		catch (JSONException exception)
		{
			reportInternalException(exception);
			XLog.e(LOG_TAG, "importFromJson: error processing json=" + jsonEncodedRegistry);
			items = null; // to prevent overwriting existing content
		}
		
		if (items != null) { // else there was error in json and we preserve the already existing original items
			mLicensedModels = items;
		}
		
		// Always true: a bad entry or bad JSON is only logged, so load fails only on storage
		// errors.
		return true;
	}
	
	private String exportToJson ()
	{
		String encodedJSON = null;
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put(JSON_REGISTRY_VERSION, JSON_DATA_VERSION);
			JSONArray productsElement = new JSONArray();
			for(ProductRegistryItem item : mLicensedModels)
			{
				JSONObject jsonPart = new JSONObject();
				jsonPart.put(JSON_KEY_ITEM_NAME,item.getName());
				// The double is written through String.valueOf, so 500000000.0 is stored as
				// "5.0E8", which importFromJson parses back with Double.parseDouble.
				jsonPart.put(JSON_KEY_ITEM_DATE,String.valueOf(item.getDateInNSSeconds()));
				jsonPart.put(JSON_KEY_ITEM_HASH,item.getHash());
				productsElement.put(jsonPart);
			}
			jsonObject.put(JSON_KEY_ITEMS, productsElement);
		}
		catch (JSONException exception)
		{
			reportInternalException(exception);
		}
		// Runs even after an exception, so the result is whatever was put before the failure and
		// is never null.
		encodedJSON = jsonObject.toString();
		
		return encodedJSON;
	}
	
	public static void reportInternalException (Exception exception)
	{
		XLog.e (LOG_TAG, "ProductRegistry exception", exception);
	}

	/**
	 * Builds the per-device salt from the platform's ANDROID_ID; it is computed once per instance
	 * and reused for every checksum.
	 */
	private void checkDeviceSpecificUid (Context context)
	{
		// The device specific uid is computed only once.
		if (mUid != null)
			return;

		mUid = Settings.Secure.getString (context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (mUid == null)
		{
			 // With no id, all devices that lack one share this fixed value, so their licenses
			 // match each other.
			 mUid = "MISSING_ANDROID_ID";
			 reportInternalException (new Exception("not an error, only a warning: missing android id"));
		}
		// Repeat the id 4 times to make it longer.
		mUid = mUid + mUid + mUid + mUid;
	}

	private String computeChecksum (String toBeCalculated)
	{
		String calculatedDigest = null;
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance ("SHA-1");
			// The salt goes into the digest before the name, so the hash covers the salt followed
			// by the name.
			messageDigest.update(mUid.getBytes());
		    byte[] hashValue  = messageDigest.digest (toBeCalculated.getBytes());

		    StringBuilder stringBuilder = new StringBuilder();
		    for (int index = 0; index < hashValue.length; index++)
		    {
		    	// Adding 0x100 forces three hex digits, and dropping the first leaves exactly two:
		    	// byte 0x0a gives "10a" and then "0a", and byte -1 gives 0xff, then "1ff" and then
		    	// "ff", so the result is always 40 characters.
		    	stringBuilder.append (Integer.toString ((hashValue[index] & 0xff) + 0x100, 16).substring (1));
		    }
		    calculatedDigest = stringBuilder.toString();
		}
		catch (NoSuchAlgorithmException exception)
		{
			reportInternalException(exception);
		}
		// Null only if SHA-1 is unavailable; importFromJson then treats every entry as invalid.
		return calculatedDigest;
	}	
}
