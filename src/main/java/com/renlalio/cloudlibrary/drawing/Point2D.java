/*
 * Mutable 2D point with double coordinates, plus copy and distance helpers.
 */
package com.renlalio.cloudlibrary.drawing;

public class Point2D {

	double x,y;

	Point2D()
	{
		x =0;
		y=0;
	}

	Point2D(double _x, double _y)
	{
		x = _x;
		y = _y;
	}

	public Point2D(Point2D point2d)
	{
		x = point2d.x;
		y = point2d.y;
	}

	void set(double _x, double _y)
	{
		x = _x;
		y = _y;
	}

	public boolean isNear(Point2D other)
	{
		// Each axis is compared separately against 0.000001 rather than by distance, so a diagonal
		// gap slightly over that still counts as near.
		if (Math.abs(x - other.x) < 0.000001 && Math.abs(y - other.y) < 0.000001)
			return true;
		else
			return false;
	}

	double distanceTo(Point2D other)
	{
		return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y));
	}

	public void copyFrom(Point2D point2d)
	{
		this.x = point2d.x;
		this.y = point2d.y;
	}


}
