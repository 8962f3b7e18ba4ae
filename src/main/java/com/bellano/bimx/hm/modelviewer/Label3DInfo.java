package com.bellano.bimx.hm.modelviewer;

/**
 * Data container class for a 3D model label. Need to be overrided and extended with details information to hold other
 * type of information.
 */
public abstract class Label3DInfo {
	protected Label3DInfo() {
	}

	public abstract String getLabelText();

	public String getLabelTypeId() {
		// Defaults to the runtime class name, so every subclass gets its own id.
		return getClass().toString();
	}
}
