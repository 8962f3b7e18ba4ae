/*
 * Static native switches that start or stop measuring in 2D at an Address2D or in 3D, plus a
 * redraw flag.
 */
package com.bellano.bimx.measure;

import com.bellano.bimx.hm.hyperdocument.Address2D;

public class MeasureSystem {
	public static native void startMeasure2D(Address2D address);
	public static native void stopMeasure2D();

	public static native void startMeasure3D();
	public static native void stopMeasure3D();

	public static native void setMeasureRedraw(boolean redraw);
}
