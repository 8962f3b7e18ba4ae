/*
 * Holds one key/value pair read from a JSON object, plus whether it is placed at the top or
 * bottom. Any "position" other than "top" (ignoring case), including a missing one, gives Bottom.
 */
package com.bellano.bimx.extensions;

import org.json.JSONObject;

public class ExtElemInfoItem {

	public enum Position {
		Top,
		Bottom
	};

	private String mKey;
	private String mValue;
	private Position mPosition;

	public ExtElemInfoItem(JSONObject json) {
		mKey = json.optString("key");
		mValue = json.optString("value");

		mPosition = Position.Bottom;
		if (json.optString("position").compareToIgnoreCase("top") == 0) {
			mPosition = Position.Top;
		}
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}

	public Position getPosition() {
		return mPosition;
	}

}
