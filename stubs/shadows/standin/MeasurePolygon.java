/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt): a
 * measure polygon, the points put down by the measure tool, with the selected marker and the
 * points being moved. Points are in the plane (x, y: the 2D measure) or in space (x, y, z: the 3D
 * measure); a plane point counts as z 0. Edge i runs from point i to point i + 1; lengths and area
 * (of the polygon in its plane) are scaled by the metres one coordinate unit stands for, angles are
 * in degrees.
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
		points.add(index, coords.clone());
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
			points.set(index, coords.clone());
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

	/** The point; the origin (x, y, z) when there is none. */
	synchronized float[] point(int index) {
		return index >= 0 && index < points.size() ? points.get(index).clone() : new float[3];
	}

	synchronized float[] edgeCenter(int index) {
		if (index < 0 || index + 1 >= points.size()) {
			return point(index);
		}
		float[] a = points.get(index), b = points.get(index + 1), centre = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			centre[i] = (a[i] + b[i]) / 2;
		}
		return centre;
	}

	/** The centre of the points (x, y, z). */
	synchronized float[] representativePoint() {
		float[] centre = new float[3];
		for (float[] p : points) {
			for (int i = 0; i < p.length; i++) {
				centre[i] += p[i] / points.size();
			}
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
		return (float) (length(minus(at(index + 1), at(index))) * metresPerUnit);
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
		double[] u = minus(at(index - 1), at(index)), v = minus(at(index + 1), at(index));
		double lengths = length(u) * length(v);
		return lengths > 0 ? (float) Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot(u, v) / lengths)))) : 0;
	}

	/** The area of the closed polygon (that of its outline projected on its plane). */
	synchronized float area() {
		return points.size() < 3 ? 0 : (float) (length(normal()) / 2 * metresPerUnit * metresPerUnit);
	}

	synchronized boolean isCollinear() {
		for (int i = 2; i < points.size(); i++) {
			if (length(cross(minus(at(i - 1), at(0)), minus(at(i), at(0)))) > 1e-6) {
				return false;
			}
		}
		return true;
	}

	/** Whether the points lie in one plane (within a ten-thousandth of a unit). */
	synchronized boolean isUniplanar() {
		double[] normal = normal();
		double length = length(normal);
		for (int i = 1; i < points.size() && length > 0; i++) {
			if (Math.abs(dot(minus(at(i), at(0)), normal)) / length > 1e-4) {
				return false;
			}
		}
		return true;
	}

	/** Whether two edges of the closed polygon cross, seen along the axis nearest its normal. */
	synchronized boolean isSelfIntersecting() {
		double[] normal = normal();
		int axis = Math.abs(normal[0]) > Math.abs(normal[1]) && Math.abs(normal[0]) > Math.abs(normal[2]) ? 0
				: Math.abs(normal[1]) > Math.abs(normal[2]) ? 1 : 2;
		int n = points.size();
		for (int i = 0; i < n; i++) {
			for (int j = i + 2; j < n; j++) {
				if (i == 0 && j == n - 1) {
					continue;
				}
				if (crosses(flat(i, axis), flat((i + 1) % n, axis), flat(j, axis), flat((j + 1) % n, axis))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Point i as x, y, z. */
	private double[] at(int i) {
		float[] p = points.get(i);
		return new double[] { p[0], p[1], p.length > 2 ? p[2] : 0 };
	}

	/** Point i without its coordinate along the axis. */
	private double[] flat(int i, int axis) {
		double[] p = at(i);
		return new double[] { p[(axis + 1) % 3], p[(axis + 2) % 3] };
	}

	/** The sum of the cross products of the points going round (Newell): twice the area along the polygon's normal. */
	private double[] normal() {
		double[] sum = new double[3];
		for (int i = 0; i < points.size(); i++) {
			double[] c = cross(at(i), at((i + 1) % points.size()));
			for (int k = 0; k < 3; k++) {
				sum[k] += c[k];
			}
		}
		return sum;
	}

	private static double[] minus(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double length(double[] a) {
		return Math.sqrt(dot(a, a));
	}

	private static boolean crosses(double[] p1, double[] p2, double[] q1, double[] q2) {
		double d1 = side(q1, q2, p1), d2 = side(q1, q2, p2), d3 = side(p1, p2, q1), d4 = side(p1, p2, q2);
		return d1 * d2 < 0 && d3 * d4 < 0;
	}

	private static double side(double[] a, double[] b, double[] p) {
		return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
	}
}
