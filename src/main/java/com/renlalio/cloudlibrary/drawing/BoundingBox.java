/*
 * Tracks an axis-aligned box as two mutable corners, min and max, which callers grow point by
 * point, offset, inflate, clip or merge. The no-argument box starts inverted, so the first
 * expandTo snaps both corners to that point. isEmpty, the containment and separation tests,
 * intersect and union look only at x and y and leave z alone.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Point;

import java.util.ArrayList;

public class BoundingBox {


	public Vector3 min;
	public Vector3 max;

	public BoundingBox() {

		// Starting with min above max means any real point wins both comparisons; after
		// expandTo(2, 3, 0) the box is exactly that point.
		min = new Vector3(1e20, 1e20, 1e20);
		max = new Vector3(-1e20, -1e20, -1e20);

	}
	public BoundingBox(Vector3 a, Vector3 b) {
		min = new Vector3(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
		max = new Vector3(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
	}

	/**
	 * With an empty list the box stays inverted, which isEmpty reports as empty.
	 */
	static BoundingBox boundsOf(ArrayList<Vector3> pts) {

		BoundingBox bb = new BoundingBox();

		for(int i = 0; i < pts.size(); i++)
			bb.expandTo(pts.get(i));

		return bb;
	}

	Vector3 getMax() { return max; }
	Vector3 getMin() { return min; }

	Vector3 getMidpoint() { return new Vector3((min.x+max.x)/2.0, (min.y+max.y)/2.0, (min.z+max.z)/2.0); }

	boolean isEmpty() { return min.x >= max.x && min.y >= max.y; }

	void expandTo(Vector3 a) {
		min.set(Math.min(min.x, a.x), Math.min(min.y, a.y), Math.min(min.z, a.z));
		max.set(Math.max(max.x, a.x), Math.max(max.y, a.y), Math.max(max.z, a.z));
	}

	/**
	 * A screen point has no depth, so z is taken as 0 and the z range is widened to include 0.
	 */
	public void expandTo(Point a) {
		min.set(Math.min(min.x, a.x), Math.min(min.y, a.y), Math.min(min.z, 0.0));
		max.set(Math.max(max.x, a.x), Math.max(max.y, a.y), Math.max(max.z, 0.0));
	}

	/**
	 * Stores the given objects themselves, so later changes made through either reference show in
	 * both.
	 */
	void setBounds(Vector3 omin, Vector3 omax) {
		min = omin;
		max = omax;
	}

	void translate(Offset3 t) {
		min.x += t.x;
		min.y += t.y;
		min.z += t.z;

		max.x += t.x;
		max.y += t.y;
		max.z += t.z;
	}

	void shift(Offset3 t) {

		min.copyFrom(min.plus(t));
		max.copyFrom(max.plus(t));

	}

	// inflate(0, 0, 0) does nothing
	// inflate(1, 1, 1) grows box by 1 in all directions
	// inflate(-1, -1, -1) shrinks by 1, collapses to the center if too small
	public void inflate(double w, double h, double d) {
		// Example: x from 0 to 4 with w = -3 gives min 3 and max 1, which the check below
		// collapses to 2.
		min.x -= w; min.y -= h; min.z -= d;
		max.x += w; max.y += h; max.z += d;

		if(min.x > max.x)
			min.x = max.x = (min.x+max.x)/2.0;

		if(min.y > max.y)
			min.y = max.y = (min.y+max.y)/2.0;

		if(min.z > max.z)
			min.z = max.z = (min.z+max.z)/2.0;
	}

	public double getWidth() { return max.x - min.x; }
	public double getHeight() { return max.y - min.y; }

	/**
	 * The margin enlarges this box on each side before testing that b lies inside it.
	 */
	boolean containsWithMargin(BoundingBox b, double margin) { 
		return b.min.x >= min.x - margin && b.max.x <= max.x + margin && 
				b.min.y >= min.y - margin && b.max.y <= max.y + margin;
	}
	boolean isSeparated(BoundingBox b, double margin) {
		return b.max.x < min.x - margin || b.min.x > max.x + margin ||
				b.max.y < min.y - margin || b.min.y > max.y + margin;
	}

	void intersect(BoundingBox b) {
		min.x = Math.max(min.x, b.min.x); max.x = Math.min(max.x, b.max.x);
		min.y = Math.max(min.y, b.min.y); max.y = Math.min(max.y, b.max.y);
	}

	void union(BoundingBox b) {
		min.x = Math.min(min.x, b.min.x); max.x = Math.max(max.x, b.max.x);
		min.y = Math.min(min.y, b.min.y); max.y = Math.max(max.y, b.max.y);
	}

	public Vector3 getCenterPoint() {
		return Geometry.midpoint(min, max);
	}

	public boolean containsPoint(Vector3 p) {
		return p.x >= min.x && p.x < max.x &&
				p.y >= min.y &&p.y <= max.y;
	}

}
