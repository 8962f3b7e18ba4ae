/*
 * Stand-in for the native side of measure/MeasureLabelAligner in nativebimx (the product's engine,
 * not rebuilt): places the measure tool's append placeholder at its anchor moved by the handle
 * offset (blCenter2D[0], blCenter2D[3]) and kept inside the visible frame {x0, y0, x1, y1}; puts each
 * edge length label on its edge's centre, turned along the edge, each angle label above its point and the
 * total length label below its point, clear of the room kept around points and the label offset (the
 * caller passes the point locations, their moving flags, that room, the edge centres and the offset,
 * y pointing up).
 * State kept: none.
 */
package standin;

import com.bellano.bimx.measure.MeasureLabelFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.measure.MeasureLabelAligner", isInAndroidSdk = false)
public class ShadowMeasureLabelAligner {

	@Implementation
	protected static void AlignLengthAndAngleLabels(ArrayList<float[]> points, ArrayList<Boolean> moving, float room,
			ArrayList<float[]> edgeCentres, float offset, ArrayList<MeasureLabelFrame> edgeFrames,
			ArrayList<MeasureLabelFrame> angleFrames, MeasureLabelFrame totalLengthFrame, int alignmentStyle) {
		for (MeasureLabelFrame frame : edgeFrames) {
			int i = frame.getIndex();
			if (i + 1 < points.size() && i < edgeCentres.size()) {
				frame.setCenter(edgeCentres.get(i).clone());
				double angle = Math.atan2(points.get(i + 1)[1] - points.get(i)[1], points.get(i + 1)[0] - points.get(i)[0]);
				frame.setRotation((float) (angle > Math.PI / 2 ? angle - Math.PI : angle < -Math.PI / 2 ? angle + Math.PI : angle));
			}
		}
		for (MeasureLabelFrame frame : angleFrames) {
			place(frame, points, room / 2 + offset + frame.getHeight() / 2);
		}
		place(totalLengthFrame, points, -(room / 2 + offset + totalLengthFrame.getHeight() / 2));
	}

	private static void place(MeasureLabelFrame frame, ArrayList<float[]> points, float up) {
		if (frame.getIndex() < points.size()) {
			float[] point = points.get(frame.getIndex());
			frame.setCenter(new float[] { point[0], point[1] + up });
		}
	}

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
