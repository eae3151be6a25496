/*
 * Models a drawn label as a start point, an end point and text, and tests whether a point lies on
 * it. For kind 1 the target is the text's measured box around the start point. For other kinds the
 * start and end handles are tested before the segment between them. The nested PageData and
 * Annotation classes are plain holders for a page's shapes and its titled value boxes.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

public class Label
{
	public static class PageData
	{
		public List<Polyline> shapes;
		public List<Annotation> annotations;
	}
	
	public static class Annotation
	{
		public String title;
		public String value;
		
		public boolean highlighted = false;
		public int left;
		public int top;
		public int right;
		public int bottom;
	}

	public Point start;
	public Point end;
	public String label;
	public int kind;
	public Boolean selected = false;
	
	public Label(int x0, int y0, int x1, int y1)
	{
		start = new Point(x0, y0);
		end = new Point(x1, y1);
		kind = 0;
		label = "";
	}
	
	public Label(Point ps, Point pe)
	{
		start = ps;
		end = pe;
		kind = 0;
		label = "";
	}
	
	/**
	 * Returns null on a miss. Otherwise kind 1 means the body, 2 the start handle and 3 the end
	 * handle.
	 */
	public HitResult hitTest(Vector3 point, double tolerance) {
		HitResult hit = null;
		Vector3 startPoint = new Vector3(start.x, start.y, 0);
		Vector3 endPoint = new Vector3(end.x, end.y, 0);
		if (kind == 1)
		{
			// text label: hit box is the measured text bounds around the start point
			Paint paint = new Paint();
						
			// Bounds are always measured at text size 50.
			paint.setTextSize(50);
			
			Rect bounds = new Rect();
			paint.getTextBounds(label, 0, label.length(), bounds);
			
			double offsetX = bounds.width();
			double offsetY = bounds.height();
			
			double deltaX = Math.abs(startPoint.getX() - point.getX());
			double deltaY = Math.abs(startPoint.getY() - point.getY());
			
			// With bounds of 100 by 40 and a tolerance of 10, a hit needs deltaX under 55 and
			// deltaY under 25.
			if (deltaX < (tolerance + offsetX) / 2 &&
					deltaY < (tolerance + offsetY) / 2)
			{
				double distance = Math.abs(deltaX - offsetX);
				double distance2 = Math.abs(deltaY - offsetY);
				distance = Math.min(distance, distance2);
				hit = new HitResult(1, distance);
			}
		}
		else
		{
			double distStart = startPoint.distanceXY(point);
			double distEnd = endPoint.distanceXY(point);
	
			if (distStart < tolerance)
			{
				// Inside the start tolerance, the end point still wins when it is strictly closer,
				// so the end of a very short label stays reachable.
				if (distStart <= distEnd)
					hit = new HitResult(2, distStart);
				else if (distEnd < distStart)
					hit = new HitResult(3, distEnd);
			}
			else if (distEnd < tolerance)
				hit = new HitResult(3, distEnd);
			else
			{
					if (Geometry.isWithinReach(point, startPoint, endPoint, tolerance))
					{
						double distance = Geometry.distanceToLine(point, startPoint, endPoint, new Vector3());
						hit = new HitResult(1, distance);
					}
			}
		}

		return hit;
	}
}
