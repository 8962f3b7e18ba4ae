/*
 * Native-backed 3D address parsed from a string and resolved to its name, 3D publisher item and
 * physical path.
 */
package com.bellano.bimx.hm.hyperdocument;

public class Address3D extends Address {
	
	native public static Address3D FromString(String addressString);
	
    native public String GetName();
    native public PublisherItem3D GetPublisherItem3D();
    native public String GetPhysicalPath();
}
