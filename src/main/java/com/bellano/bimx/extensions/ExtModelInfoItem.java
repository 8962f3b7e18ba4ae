/*
 * Holds a key and value read from a JSON object; missing entries become empty strings, not null.
 */
package com.bellano.bimx.extensions;

import org.json.JSONObject;

public class ExtModelInfoItem {

	private String mKey;
	private String mValue;

	public ExtModelInfoItem(JSONObject json) {
		mKey = json.optString("key");
		mValue = json.optString("value");
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}

}
