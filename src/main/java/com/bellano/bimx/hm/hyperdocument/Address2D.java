/*
 * Native-backed 2D address, built from a string or from a source address plus a zoom rectangle,
 * and resolved to its publisher item, name, picked object and per-resolution zoom rect.
 */
package com.bellano.bimx.hm.hyperdocument;

public class Address2D extends Address {

	native public static Address2D FromString(String addressString);
	native public static Address2D CreateAddress2D(Address2D source, float[] zoomRect);

    native public AddressACObj PickACObjectFromZoom();
    native public PublisherItem2D GetPublisherItem2D();
    native public String GetName();
    native public float[] GetZoomRect(int resolutionIndex);
}
