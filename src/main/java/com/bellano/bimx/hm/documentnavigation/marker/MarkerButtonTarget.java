package com.bellano.bimx.hm.documentnavigation.marker;

import com.bellano.bimx.hm.hyperdocument.Address;

import java.io.Serializable;

/**
 * Holds a rect relative to the popover widget and a point relative to the BIM view.
 */
public class MarkerButtonTarget implements Serializable{
	private float[] mRect; //relative to popover widget
	private float [] mRelPoint; //rleative to Bim view
	private Address mAddress;
}
