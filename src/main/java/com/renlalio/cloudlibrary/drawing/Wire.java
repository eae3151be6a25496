/*
 * Holds a placed element with an anchor, a length, a facing direction and a type code, optionally
 * owned by a wall and linked to a route. computeEndPoints, checkClearance, draw and isHit each
 * derive a flat segment centered on the anchor, along the owner wall's direction when there is
 * one. checkClearance and draw extend that segment along direction into a footprint for the
 * single, double and arc types. Labels work as in the route class, matched to a vertex by
 * identity.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class Wire {

	static final int TYPE_NONE = 0;
	static final int TYPE_SINGLE = 1;
	static final int TYPE_DOUBLE = 2;
	static final int TYPE_BUS = 3;
	static final int TYPE_PIPE = 4;
	static final int TYPE_HATCH = 5;
	static final int TYPE_ARC = 6;
	static final int TYPE_GROUND = 7;
	static final int TYPE_WIRE = 8;
	static final int TYPE_JUNCTION = 9;

	public double length = 900;
	public int leftOrRight = 1;
	public int type = Wire.TYPE_SINGLE;
	public double bendAngle = 0;
	public double height = 2000;
	public int hasCover = 0;
	public int doorStone = 0;
	public boolean selected = false;
	public int mark = 0;

	Route route = null;
	ArrayList<Annotation> labels = new ArrayList<Annotation>();

	public int order = 0;

	public Vector3 anchor;
	public Offset3 direction;
	public Wall owner;
	public double bendRadius;

	Wire() {
		anchor = new Vector3();
		direction = new Offset3();
		owner = null;
	}

	/**
	 * elevation overwrites the copied anchor's z; bendRadius becomes 0 and bendAngle 90.
	 */
	public Wire(Vector3 anchor, double length, Offset3 direction, double height, int type, int leftOrRight, double elevation,
			int hasCover) {
		this.anchor = new Vector3(anchor);
		this.length = length;
		this.direction = new Offset3(direction);
		this.height = height;
		this.type = type;
		this.leftOrRight = leftOrRight;
		this.anchor.z = elevation;
		this.hasCover = hasCover;
		this.bendRadius = 0;
		this.bendAngle = 90.0;
	}

	/**
	 * Takes length after direction, unlike the public constructor; height and bendAngle keep their
	 * field defaults of 2000 and 0.
	 */
	Wire(Vector3 anchor, Offset3 direction, double length, int type, Wall owner) {
		this.anchor = new Vector3(anchor);
		this.direction = new Offset3(direction);
		this.owner = owner;
		this.type = type;
		this.length = length;
		this.route = null;
	}

	// Compute the two end-points of the wire.
	public void computeEndPoints(double unit, Vector3 r1, Vector3 r2) {
		// Each end lies length / 2 + unit from the anchor: length 900 and unit 50 put the ends 500
		// away on each side. Without an owner, the perpendicular of direction is the run
		// direction.
		Offset3 u = new Offset3();
		if (owner == null) {
			u = direction.perpendicular();
		} else {
			u = owner.getDirection();
		}

		r1.copyFrom(anchor.minus(u.scaled(length / 2.0 + unit)));
		r2.copyFrom(anchor.plus(u.scaled(length / 2.0 + unit)));
		r2.z = 0;
		r1.z = 0;
	}

	/**
	 * With an owner, single and double types build a rectangle reaching length along direction and
	 * arcs one reaching bendRadius; r1 inside it sets r2 to the anchor at z 0 and gives true.
	 * Other types need r1 to project onto the flat segment within tolerance, writing r2, and r2
	 * then within 10 of it. No owner gives false.
	 */
	public boolean checkClearance(Vector3 r1, Vector3 r2, double tolerance) {
		if (owner == null)
			return false;

		Offset3 u = owner.getDirection();

		Vector3 q1 = anchor.minus(u.scaled(length / 2.0));
		Vector3 q2 = anchor.plus(u.scaled(length / 2.0));
		q2.z = 0;
		q1.z = 0;

		ArrayList<Vector3> nb = new ArrayList<Vector3>();
		nb.add(q1);

		if (type == TYPE_SINGLE || type == TYPE_DOUBLE) {
			// nb lists q1, the two outer corners, then q2, so in order the points trace the
			// footprint as a polygon.
			nb.add(q1.plus(this.direction.scaled(length)));
			nb.add(q2.plus(this.direction.scaled(length)));
			nb.add(q2);
		} else if (type == TYPE_ARC) {
			nb.add(q1.plus(this.direction.scaled(bendRadius)));
			nb.add(q2.plus(this.direction.scaled(bendRadius)));
			nb.add(q2);
		} else {
			Edge e = new Edge(q1, q2);
			if (e.projectPoint(r1, r2, tolerance)) {
				if (e.projectPoint(r2, new Vector3(), 10.0))
					return true;
			}
			return false;
		}

		if (Geometry.classifyPointInPolygon(nb, r1, tolerance) != 0) {
			r2.set(anchor.x, anchor.y, 0.0);
			return true;
		} else {
			return false;
		}
	}

	// False for the none, arc, ground and wire types.
	public boolean isStandardType() {
		if (type == TYPE_NONE || type == TYPE_ARC || type == TYPE_GROUND || type == TYPE_WIRE)
			return false;
		return true;
	}

	public double getLength() {
		return 0.0;
	}

	public Annotation addLabel(String label, int lineType, Vector3 offset) {
		Annotation info = new Annotation(lineType, label, offset);
		labels.add(info);
		return info;
	}

	public boolean removeLabel(Vertex vertex) {
		Annotation label = findLabel(vertex);
		if (label != null) {
			labels.remove(label);
			return true;
		}
		return false;
	}

	public Annotation findLabel(Vertex vertex) {
		for (int i = 0; i < labels.size(); i++) {
			Annotation l = labels.get(i);
			if (l.joint == vertex)
				return l;
		}
		return null;
	}

	public void draw(BoundingBox region) {
		// Needs a non-null owner for its direction; other types add only the two segment ends to
		// the region.
		Offset3 u = owner.getDirection();

		Vector3 q1 = anchor.minus(u.scaled(length / 2.0));
		Vector3 q2 = anchor.plus(u.scaled(length / 2.0));
		q2.z = 0;
		q1.z = 0;

		if (type == TYPE_SINGLE || type == TYPE_DOUBLE) {
			region.expandTo(q1.plus(this.direction.scaled(length)));
			region.expandTo(q2.plus(this.direction.scaled(length)));
		} else if (type == TYPE_ARC) {
			region.expandTo(q1.plus(this.direction.scaled(bendRadius)));
			region.expandTo(q2.plus(this.direction.scaled(bendRadius)));
		}

		region.expandTo(q1);
		region.expandTo(q2);
	}

	public boolean isHit(Vector3 displ) {
		Vector3 o1 = new Vector3();
		Vector3 o2 = new Vector3();
		// Unit 0 keeps the segment exactly length long; a point within 10 of it counts as a hit.
		this.computeEndPoints(0, o1, o2);
		o2.z = 0;
		o1.z = 0;

		if (Geometry.isWithinReach(displ, o1, o2, 10.0)) {
			return true;
		} else
			return false;
	}
}
