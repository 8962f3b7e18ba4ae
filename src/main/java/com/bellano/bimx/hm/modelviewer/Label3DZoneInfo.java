package com.bellano.bimx.hm.modelviewer;

import android.util.Log;

/**
 * Information object for a zone label.
 */
public class Label3DZoneInfo extends Label3DInfo {
	
	private String mName;
	private String mGuid;
	
	/** Copy constructor
	 * @param theOther zone object to copy
	 */
	public Label3DZoneInfo(Label3DZoneInfo theOther) {
		// Copies through the main constructor so the same checks are applied to the copied values.
		this(theOther.mGuid, theOther.mName);
	}
	
	/** Construct the object 
	 * @param theGuid zone guid, must not be null or empty
	 * @param theName zone name (human readable), must not be null empty
	 */
	public Label3DZoneInfo(final String theGuid, final String theName) {
		// Bad values are only logged; the object still keeps them, and a null guid would make the
		// adapter's guid lookup throw.
		if (theGuid == null || theGuid.length() == 0) {
			Log.e(this.getClass().getSimpleName(), "ERROR: constructor: invalid parameter: guid");
		}
		if (theName == null || theName.length() == 0) {
			Log.e(this.getClass().getSimpleName(), "ERROR: constructor: invalid parameter: name");
		}
		mGuid = theGuid;
		mName = theName;
	}
	
	/** read zone guid of the info object
	 * @return the guid
	 */
	public String getGuid() {
		return mGuid;
	}
	
	/** read human readable name of the zone
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	@Override
	public String getLabelText() {
		// The zone name is the text shown and measured in the selector list.
		return getName();
	}
}
