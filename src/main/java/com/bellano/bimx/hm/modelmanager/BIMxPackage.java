/*
 * A model subtype that adds one native check for an unpack error.
 */
package com.bellano.bimx.hm.modelmanager;

public class BIMxPackage extends ModelBase
{
	public native boolean IsUnpackError();
}
