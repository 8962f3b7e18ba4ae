/*
 * Stand-in for the native side of measure/MeasureLabelAligner in nativebimx (the product's engine,
 * not rebuilt): places the measure tool's append placeholder at its anchor moved by the handle
 * offset (blCenter2D[0], blCenter2D[3]) and kept inside the visible frame {x0, y0, x1, y1}.
 * Label frames are left where the Java code put them.
 * State kept: none.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.measure.MeasureLabelAligner", isInAndroidSdk = false)
public class ShadowMeasureLabelAligner {

	@Implementation
	protected static float[] AlignAppendPlaceholder(float[] blClip, float blRot, float[] blCenter2D, float[] blFrame) {
		float x = blClip[0] + (blCenter2D != null && blCenter2D.length >= 4 ? blCenter2D[0] : 0);
		float y = blClip[1] + (blCenter2D != null && blCenter2D.length >= 4 ? blCenter2D[3] : 0);
		if (blFrame != null && blFrame.length >= 4) {
			x = Math.max(Math.min(blFrame[0], blFrame[2]), Math.min(Math.max(blFrame[0], blFrame[2]), x));
			y = Math.max(Math.min(blFrame[1], blFrame[3]), Math.min(Math.max(blFrame[1], blFrame[3]), y));
		}
		return new float[] { x, y };
	}
}
