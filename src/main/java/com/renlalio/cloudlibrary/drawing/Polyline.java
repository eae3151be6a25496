/*
 * Keeps a list of screen points and a bounding box around them, and tests whether a world point
 * lies within tolerance of any segment between consecutive points. The box must stay in step with
 * the points. Each mutator either grows it, resets and rebuilds it, or shifts it.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	public List<Point> points = new ArrayList<Point>();
	public BoundingBox bounds = new BoundingBox();
	public boolean closed = false;
	public Paint paint;

	public void addPoint(Point p) {
		this.points.add(p);
		bounds.expandTo(p);
	}
	
	/**
	 * With one point, this appends the new point. With two, it moves the second point in place and
	 * rebuilds the box from both. With any other count, nothing happens.
	 */
	public void updateLastPoint(Point p) {
		if(this.points.size() == 1) {
			this.points.add(p);
			bounds.expandTo(p);
		}
		else if(this.points.size() == 2) {
			this.points.get(1).set(p.x, p.y);
			bounds.min.set(1e20, 1e20, 1e20);
			bounds.max.set(-1e20, -1e20, -1e20);
			bounds.expandTo(this.points.get(0));
			bounds.expandTo(this.points.get(1));
		}
	}
	
    public void recomputeBounds() {
      bounds.min.set(1e20, 1e20, 1e20);
      bounds.max.set(-1e20, -1e20, -1e20);
      for (int i = 0; i < points.size(); i++) {
          bounds.expandTo(points.get(i));
      }
    }

	public HitResult hitTest(Vector3 point, double tolerance) {

		BoundingBox bounds = new BoundingBox(this.bounds.min, this.bounds.max);
		bounds.inflate(tolerance, tolerance, 0);
		
		if (!bounds.containsPoint(point)) {
			return null;
		}

		if (this.points != null && this.points.size() > 0) {
			// This returns at the first segment in reach, not the nearest one. A single point has
			// no segment, so it never hits.
			for (int i = 0; i < points.size() - 1; i++) {

				Vector3 p1 = new Vector3(points.get(i).x, points.get(i).y, 0);
				Vector3 p2 = new Vector3((points.get(i + 1)).x, (points.get(i + 1)).y, 0);
				if (Geometry.isWithinReach(point, p1, p2, tolerance)) {
					Vector3 unused = new Vector3();
					double distance = Geometry.distanceToLine(point, p1, p2, unused);
					return new HitResult(1, distance);
				}
			}
		}

		return null;
	}

	public void translate(int dx, int dy) {

		for (int i = 0; i < this.points.size(); i++) {
			Point p = this.points.get(i);
			p = new Point(p.x + dx, p.y + dy);
			this.points.get(i).set(p.x, p.y);
		}
		
		// The box is shifted by the same amount instead of rebuilt from the points, and its z is
		// set to 0.
		this.bounds.min.set(this.bounds.min.getX() + dx, this.bounds.min.getY() + dy, 0);
		this.bounds.max.set(this.bounds.max.getX() + dx, this.bounds.max.getY() + dy, 0);

	}

	/**
	 * The five points run pt1, (pt2.x, pt1.y), pt2, (pt1.x, pt2.y) and a fresh copy of pt1, so the
	 * outline ends where it started.
	 */
	public void setRectangle(Point pt1, Point pt2) {
		this.points.clear();
		this.points.add(pt1);
		Point temp = new Point(pt2.x, pt1.y);
		this.points.add(temp);
		this.points.add(pt2);
		temp = new Point(pt1.x, pt2.y);
		this.points.add(temp);
		this.points.add(new Point(pt1.x, pt1.y));
		
		recomputeBounds();

	}
}
