/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt): a
 * measure polygon, the points put down by the measure tool, with the selected marker and the
 * points being moved. Edge i runs from point i to point i + 1; lengths and area are scaled by the
 * metres one coordinate unit stands for, angles are in degrees.
 * State kept: the points, their moving flags, the selection, the append placeholder position and
 * the unit scale.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

final class MeasurePolygon {

	final List<float[]> points = new ArrayList<>();
	final List<Boolean> moving = new ArrayList<>();
	int selectionType;
	int selectionIndex;
	float[] placeholder;
	double metresPerUnit = 1;

	synchronized void clear(double metresPerUnit) {
		points.clear();
		moving.clear();
		selectionType = 0;
		selectionIndex = 0;
		placeholder = null;
		this.metresPerUnit = metresPerUnit;
	}

	synchronized int count() {
		return points.size();
	}

	synchronized void insert(int index, float[] coords) {
		if (coords == null || coords.length < 2) {
			return;
		}
		index = Math.max(0, Math.min(index, points.size()));
		points.add(index, new float[] { coords[0], coords[1] });
		moving.add(index, false);
	}

	synchronized void delete(int index) {
		if (index >= 0 && index < points.size()) {
			points.remove(index);
			moving.remove(index);
		}
	}

	synchronized void update(int index, float[] coords) {
		if (index >= 0 && index < points.size() && coords != null && coords.length >= 2) {
			points.set(index, new float[] { coords[0], coords[1] });
		}
	}

	synchronized void setMoving(int index, boolean isMoving) {
		if (index >= 0 && index < moving.size()) {
			moving.set(index, isMoving);
		}
	}

	synchronized boolean isMoving(int index) {
		return index >= 0 && index < moving.size() && moving.get(index);
	}

	synchronized float[] point(int index) {
		return index >= 0 && index < points.size() ? points.get(index).clone() : new float[2];
	}

	synchronized float[] edgeCenter(int index) {
		if (index < 0 || index + 1 >= points.size()) {
			return point(index);
		}
		float[] a = points.get(index), b = points.get(index + 1);
		return new float[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 };
	}

	/** The centre of the points. */
	synchronized float[] representativePoint() {
		float[] centre = new float[2];
		for (float[] p : points) {
			centre[0] += p[0] / points.size();
			centre[1] += p[1] / points.size();
		}
		return centre;
	}

	/** Where the next point goes: before the first point or after the last, as selected. */
	synchronized float[] appendAnchor(float[] fallback) {
		if (points.isEmpty()) {
			return placeholder != null ? placeholder.clone() : fallback;
		}
		return point(selectionType == 3 ? 0 : points.size() - 1);
	}

	synchronized float edgeLength(int index) {
		if (index < 0 || index + 1 >= points.size()) {
			return 0;
		}
		float[] a = points.get(index), b = points.get(index + 1);
		return (float) (Math.hypot(b[0] - a[0], b[1] - a[1]) * metresPerUnit);
	}

	synchronized float totalLength() {
		float total = 0;
		for (int i = 0; i + 1 < points.size(); i++) {
			total += edgeLength(i);
		}
		return total;
	}

	/** The angle at a point between its two edges; 0 at the ends. */
	synchronized float angle(int index) {
		if (index <= 0 || index + 1 >= points.size()) {
			return 0;
		}
		float[] a = points.get(index - 1), b = points.get(index), c = points.get(index + 1);
		double angle = Math.abs(Math.atan2(a[1] - b[1], a[0] - b[0]) - Math.atan2(c[1] - b[1], c[0] - b[0]));
		return (float) Math.toDegrees(angle > Math.PI ? 2 * Math.PI - angle : angle);
	}

	/** The area of the closed polygon. */
	synchronized float area() {
		if (points.size() < 3) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < points.size(); i++) {
			float[] a = points.get(i), b = points.get((i + 1) % points.size());
			sum += a[0] * b[1] - b[0] * a[1];
		}
		return (float) (Math.abs(sum) / 2 * metresPerUnit * metresPerUnit);
	}

	synchronized boolean isCollinear() {
		if (points.size() < 3) {
			return true;
		}
		float[] a = points.get(0);
		for (int i = 2; i < points.size(); i++) {
			float[] b = points.get(i - 1), c = points.get(i);
			if (Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])) > 1e-6) {
				return false;
			}
		}
		return true;
	}

	/** Whether two edges of the closed polygon cross. */
	synchronized boolean isSelfIntersecting() {
		int n = points.size();
		for (int i = 0; i < n; i++) {
			for (int j = i + 2; j < n; j++) {
				if (i == 0 && j == n - 1) {
					continue;
				}
				if (cross(points.get(i), points.get((i + 1) % n), points.get(j), points.get((j + 1) % n))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean cross(float[] p1, float[] p2, float[] q1, float[] q2) {
		double d1 = side(q1, q2, p1), d2 = side(q1, q2, p2), d3 = side(p1, p2, q1), d4 = side(p1, p2, q2);
		return d1 * d2 < 0 && d3 * d4 < 0;
	}

	private static double side(float[] a, float[] b, float[] p) {
		return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
	}
}
