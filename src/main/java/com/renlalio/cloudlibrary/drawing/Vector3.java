/*
 * Mutable 3D point with double coordinates, used both as a value and as an accumulator. plus,
 * minus and differenceTo return new objects. addOffset, subtractOffset, transform, copyFrom,
 * minInPlace and maxInPlace change this instance. Text round-trips through toString and parse as
 * comma-separated components.
 */
package com.renlalio.cloudlibrary.drawing;

public class Vector3
{

	double x, y, z;

	/**
	 * Shared origin instance; callers that need to change an origin copy it, as centroid does.
	 */
	final static Vector3 ZERO = new Vector3();

	public Vector3()
	{
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
	}

	public Vector3(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3(Vector3 v)
	{
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public void set(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public boolean isNear(Vector3 other)
	{
		if (Math.abs(x - other.x) < 0.000001
				&& Math.abs(y - other.y) < 0.000001
				&& Math.abs(z - other.z) < 0.000001)
			return true;
		else
			return false;
	}

	public Offset3 toOffset()
	{
		return new Offset3(x, y, z);
	}

	public void transform(Matrix4 t)
	{
		// The old coordinates are copied first, so y and z are computed from the original x rather
		// than the updated one.
		Vector3 v = new Vector3(x, y, z);

		// Applies the top three rows as an affine map, a 3 by 3 part plus the translation in
		// column 3; the fourth row is never read.
		x = t.values[0][0] * v.x + t.values[0][1] * v.y + t.values[0][2] * v.z
				+ t.values[0][3];
		y = t.values[1][0] * v.x + t.values[1][1] * v.y + t.values[1][2] * v.z
				+ t.values[1][3];
		z = t.values[2][0] * v.x + t.values[2][1] * v.y + t.values[2][2] * v.z
				+ t.values[2][3];
	}

	public Vector3 minus(Offset3 v)
	{
		Vector3 result = new Vector3(x, y, z);
		result.x -= v.x;
		result.y -= v.y;
		result.z -= v.z;
		return result;
	}

	public Vector3 subtractOffset(Offset3 v)
	{
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;

		// Returns this so that calls can be chained.
		return this;
	}

	public Vector3 plus(Offset3 v)
	{
		Vector3 result = new Vector3(x, y, z);
		result.x += v.x;
		result.y += v.y;
		result.z += v.z;
		return result;
	}

	public Vector3 addOffset(Offset3 v)
	{
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;

		return this;
	}

	public Offset3 differenceTo(Vector3 other)
	{
		// Offset from other to this: (5,5,0).differenceTo((2,1,0)) gives (3,4,0).
		return new Offset3(x - other.x, y - other.y, z - other.z);

	}

	public void copyFrom(Vector3 other)
	{
		x = other.x;
		y = other.y;
		z = other.z;
	}
	@Override
	public String toString()
	{
		return String.format("%f,%f,%f", x, y, z);
	}

	public static Vector3 parse(String text)
	{
		String[] values = text.split(",");

		Vector3 v = new Vector3();

		v.x = DrawingUtil.parseDouble(values[0]);
		// Missing components stay 0, so "1,2" parses to (1,2,0).
		if (values.length >= 2)
			v.y = DrawingUtil.parseDouble(values[1]);
		if (values.length >= 3)
			v.z = DrawingUtil.parseDouble(values[2]);

		return v;
	}

	public double squaredDistanceTo(Vector3 a)
	{
		return (x - a.x) * (x - a.x) + (y - a.y) * (y - a.y) + (z - a.z)
				* (z - a.z);
	}

	public double distanceXY(Vector3 a)
	{
		// Ignores z, so (0,0,0) to (3,4,9) measures 5.
		return Math.sqrt((x - a.x) * (x - a.x) + (y - a.y) * (y - a.y));
	}

	public double distanceTo(Vector3 a)
	{
		return Math.sqrt((x - a.x) * (x - a.x) + (y - a.y) * (y - a.y) + (z - a.z)
				* (z - a.z));
	}


	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getZ()
	{
		return z;
	}

	public void minInPlace(Vector3 a)
	{
		// Component-wise minimum, so folding it over a point set gives the low corner of its box;
		// maxInPlace gives the high corner.
		if (x > a.x) x = a.x;
		if (y > a.y) y = a.y;
		if (z > a.z) z = a.z;
	}

	public void maxInPlace(Vector3 a)
	{
		if (x < a.x) x = a.x;
		if (y < a.y) y = a.y;
		if (z < a.z) z = a.z;
	}

}
