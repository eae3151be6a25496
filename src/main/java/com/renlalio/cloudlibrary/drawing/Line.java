/*
 * Models one edge of a drawing, straight or an arc, and answers geometric questions about it
 * mostly by handing the work to Geometry: length, nearest point, intersections, tessellation,
 * polyline export and bounds. Every arc question first goes through arcAngles, which turns the two
 * endpoints into one counterclockwise angle range about center, so all arc methods agree on which
 * part of the circle is swept. Arc math runs in the x/y plane, and generated points take their
 * height from start. setSegment, setArc, transform and translate change the line in place.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * A straight segment from start to end, or, when curved, an arc about center that runs from start
 * to end counterclockwise (clockwise when clockwise is set). The constructors copy the points they
 * are given.
 */
public class Line {
	Vector3 start = new Vector3();
	Vector3 end = new Vector3();
	Vector3 center = new Vector3();
	boolean curved = false;
	boolean clockwise = false;
	boolean reversed = false;
	/**
	 * Set by setSegment and setArc; the no-argument constructor leaves it false until one of them
	 * is called.
	 */
	boolean valid = false;
	int lineType = 0;

	Line() {
	}

	Line(Line other) {
		start.copyFrom(other.start);
		end.copyFrom(other.end);
		center.copyFrom(other.center);
		curved = other.curved;
		clockwise = other.clockwise;
		reversed = other.reversed;
		valid = other.valid;
		lineType = other.lineType;
	}

	Line(Vector3 start, Vector3 end) {
		setSegment(start, end);
	}

	Line(Vector3 start, Vector3 end, Vector3 center, boolean clockwise) {
		setArc(start, end, center, clockwise);
	}

	protected Line copy() {
		return new Line(this);
	}

	/**
	 * center and clockwise keep their old values; once curved is false, length, projectPoint,
	 * intersect and tessellate no longer read them.
	 */
	void setSegment(Vector3 from, Vector3 to) {
		start.copyFrom(from);
		end.copyFrom(to);
		curved = false;
		valid = true;
	}

	void setArc(Vector3 from, Vector3 to, Vector3 arcCenter, boolean cw) {
		start.copyFrom(from);
		end.copyFrom(to);
		center.copyFrom(arcCenter);
		clockwise = cw;
		curved = true;
		valid = true;
	}

	/**
	 * Measured in the x/y plane from center to start only; end is not consulted.
	 */
	double radius() {
		return center.distanceXY(start);
	}

	/**
	 * The arc as a counterclockwise angle range {from, to} about center.
	 */
	double[] arcAngles() {
		double a0 = Geometry.directionAngle(center, start);
		double a1 = Geometry.directionAngle(center, end);
		// For a clockwise arc the ends are swapped, so the range always runs counterclockwise,
		// from end's angle to start's.
		return clockwise ? Geometry.normalizeAngleRange(a1, a0) : Geometry.normalizeAngleRange(a0, a1);
	}

	double length() {
		if (!curved)
			return start.distanceTo(end);
		double[] a = arcAngles();
		// Arc length is radius times swept angle, e.g. radius 2 over the range {0, π/2} gives π.
		return radius() * (a[1] - a[0]);
	}

	/**
	 * Unit vector from start to end.
	 */
	Offset3 getDirection() {
		// When start and end coincide the zero offset comes back unchanged, because normalized
		// copies vectors it counts as zero.
		return end.differenceTo(start).normalized();
	}

	/**
	 * Direction angle in [0, 2π) from start to end, or from end to start when fromStart is false.
	 */
	double angle(boolean fromStart) {
		return fromStart ? Geometry.directionAngle(start, end) : Geometry.directionAngle(end, start);
	}

	/**
	 * Writes into foot the point of the line nearest to point and tells whether point lies within
	 * tolerance of the line; a straight line counts tolerance beyond each end as well.
	 */
	boolean projectPoint(Vector3 point, Vector3 foot, double tolerance) {
		if (!curved)
			return Geometry.tryNearestPointOnSegment(point, start, end, foot, tolerance);
		double r = radius();
		double d = center.distanceXY(point);
		// A point at the center has no single nearest arc point, so it reports no hit and foot is
		// left untouched.
		if (d < 1e-9)
			return false;
		Offset3 ray = point.differenceTo(center);
		// With z dropped, the foot lands at the center's height.
		ray.z = 0;
		foot.copyFrom(center.plus(ray.scaled(r / d)));
		double[] a = arcAngles();
		// The point's angle is restated in the range that starts at a[0], so a value up to a[1]
		// lies on the swept part.
		double at = Geometry.normalizeAngleRange(a[0], Geometry.directionAngle(center, point))[1];
		// tolerance / r turns the distance tolerance into an angle, so points just past the far
		// end still count.
		return Math.abs(d - r) <= tolerance && at <= a[1] + tolerance / r;
	}

	/**
	 * Writes the perpendicular foot and distance of point; true when the foot lies between the
	 * ends.
	 */
	boolean hitTest(Vector3 point, Vector3 foot, double[] distance) {
		// Works on the line through start and end whether or not the line is curved.
		return Geometry.distanceToLineWithFoot(point, start, end, distance, foot) == 1;
	}

	/**
	 * Intersects this line with another. Mode 3 intersects the unbounded straight lines; the other
	 * modes keep to both lines, and mode 2 also reports collinear overlaps. count[0] receives the
	 * number of points written to p1 and p2, or, in mode 2, 1 for a crossing and 2 for an overlap
	 * running from p1 to p2.
	 */
	boolean intersect(Line other, Vector3 p1, Vector3 p2, int[] count, int mode) {
		// Cleared first so every false return leaves the count at 0.
		count[0] = 0;
		if (curved || other.curved)
			return intersectCurved(other, p1, p2, count);
		Offset3 u = end.differenceTo(start);
		Offset3 v = other.end.differenceTo(other.start);
		Offset3 d = other.start.differenceTo(start);
		double ul = u.length(), vl = v.length();
		// A zero-length line has no direction to intersect with.
		if (ul == 0 || vl == 0)
			return false;
		double denominator = u.cross(v).z;
		// The cross product equals |u||v|·sinθ, so this compares sinθ with 1e-10 whatever the
		// lengths are.
		if (Math.abs(denominator) < 1e-10 * ul * vl) {
			// parallel: only mode 2 looks for an overlap on the common line
			if (mode != 2 || Math.abs(d.cross(u).z) / ul > 1e-6)
				return false;
			// t0 and t1 place other's ends as fractions along this line, e.g. this (0,0)-(10,0)
			// and other (4,0)-(15,0) give 0.4 and 1.5, clamped to 0.4..1, so p1 is (4,0) and p2 is
			// (10,0).
			double t0 = d.dot(u) / (ul * ul);
			double t1 = other.end.differenceTo(start).dot(u) / (ul * ul);
			double low = Math.max(0, Math.min(t0, t1));
			double high = Math.min(1, Math.max(t0, t1));
			// The slack 1e-6/ul still accepts ends that only touch, where low lands a hair above
			// high.
			if (low > high + 1e-6 / ul)
				return false;
			p1.copyFrom(start.plus(u.scaled(low)));
			p2.copyFrom(start.plus(u.scaled(high)));
			count[0] = 2;
			return true;
		}
		// t and s are the fractions along this and other, e.g. (0,0)-(2,0) against (1,-1)-(1,1)
		// gives denominator 4, t = 0.5, s = 0.5 and p1 = (1,0).
		double t = d.cross(v).z / denominator;
		double s = d.cross(u).z / denominator;
		// Mode 3 skips this range check, so the point it reports may lie beyond either line.
		if (mode != 3 && (t < -1e-6 / ul || t > 1 + 1e-6 / ul || s < -1e-6 / vl || s > 1 + 1e-6 / vl))
			return false;
		p1.copyFrom(start.plus(u.scaled(t)));
		// p2 repeats p1 so callers reading either one get the crossing.
		p2.copyFrom(p1);
		count[0] = 1;
		return true;
	}

	/**
	 * Geometry gets each arc as center, radius and angle range; its flags are read in pairs, bits
	 * 0 and 1 for p1 and bits 2 and 3 for p2, and a point counts only when both bits of its pair
	 * are set. The mode argument plays no part for curves.
	 */
	private boolean intersectCurved(Line other, Vector3 p1, Vector3 p2, int[] count) {
		int flags;
		if (!curved) {
			double[] a = other.arcAngles();
			flags = Geometry.intersectCircleLine(start, end, other.center, other.radius(), a[0], a[1], p1, p2);
		} else if (!other.curved) {
			double[] a = arcAngles();
			flags = Geometry.intersectCircleLine(other.start, other.end, center, radius(), a[0], a[1], p1, p2);
		} else {
			double[] a = arcAngles();
			double[] b = other.arcAngles();
			flags = Geometry.intersectArcs(center, radius(), a[0], a[1], other.center, other.radius(), b[0], b[1], p1, p2);
		}
		if (flags < 0)
			return false;
		boolean first = (flags & 3) == 3;
		// A second point equal to the first, as at a tangent contact, is dropped so it is not
		// counted twice.
		boolean second = (flags & 12) == 12 && !(first && p1.distanceTo(p2) < 1e-9);
		// When only the second point qualifies it moves into p1, so a count of 1 always means p1
		// holds it.
		if (!first && second)
			p1.copyFrom(p2);
		count[0] = (first ? 1 : 0) + (second ? 1 : 0);
		return count[0] > 0;
	}

	/**
	 * Adds the points of the line from start to end: both ends of a straight line, detail + 1
	 * points of an arc.
	 */
	void tessellate(ArrayList<Vector3> points, int detail) {
		if (!curved) {
			points.add(new Vector3(start));
			points.add(new Vector3(end));
			return;
		}
		double[] a = arcAngles();
		double r = radius();
		// For a clockwise arc the angle runs down from a[1], start's angle, so points still go
		// from start to end; detail 4 over a quarter circle gives 5 points π/8 apart.
		for (int i = 0; i <= detail; i++) {
			double step = (a[1] - a[0]) * i / detail;
			double angle = clockwise ? a[1] - step : a[0] + step;
			Vector3 point = new Vector3();
			Geometry.advancePoint(center, angle, r, point);
			// The arc is flat: every point takes start's height.
			point.z = start.z;
			points.add(point);
		}
	}

	/**
	 * Inserts the line as one vertex of polyline at index: the end it is walked from, with the bulge
	 * of an arc taken in the walking direction.
	 */
	void appendTo(ArcPolyline polyline, int index, boolean forward) {
		Vector3 from = forward ? start : end;
		double bulge = 0;
		if (curved) {
			double[] a = arcAngles();
			// Bulge is the tangent of a quarter of the swept angle, e.g. a half circle (π) gives
			// tan(π/4) = 1.
			bulge = Math.tan((a[1] - a[0]) / 4.0);
			// forward == clockwise is exactly the case where the walk runs clockwise, and then the
			// bulge is negative.
			if (forward == clockwise)
				bulge = -bulge;
		}
		polyline.insertVertex(index, new Point2D(from.x, from.y), bulge);
	}

	void accumulateBounds(BoundingBox bounds) {
		bounds.expandTo(start);
		bounds.expandTo(end);
		if (curved) {
			double[] a = arcAngles();
			Vector3 min = new Vector3(), max = new Vector3();
			// The ends alone miss the arc's outward sweep, so the extremes from computeArcEnds are
			// added as well.
			Geometry.computeArcEnds(center, radius(), a[0], a[1], min, max);
			min.z = max.z = start.z;
			bounds.expandTo(min);
			bounds.expandTo(max);
		}
	}

	void transform(Matrix4 matrix) {
		start.transform(matrix);
		end.transform(matrix);
		// center moves with the ends so an arc keeps its center in step with them.
		center.transform(matrix);
	}

	void translate(Offset3 shift) {
		start.addOffset(shift);
		end.addOffset(shift);
		center.addOffset(shift);
	}

	/**
	 * 1 when point lies left of the way from start to end, -1 when right, 0 on the line.
	 */
	int side(Vector3 point) {
		// Sign of the z part of (end − start) × (point − start), e.g. start (0,0), end (1,0) and
		// point (0,1) give 1.
		double cross = end.differenceTo(start).cross(point.differenceTo(start)).z;
		return cross > 0 ? 1 : (cross < 0 ? -1 : 0);
	}
}
