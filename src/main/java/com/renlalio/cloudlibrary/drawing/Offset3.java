/*
 * A mutable three-component double vector for directions and differences in the drawing code.
 * length treats anything shorter than 1e-4 as zero, and normalized, isZero and angleTo inherit
 * that cutoff. The UNIT constants are shared instances, so add, subtract, set, copyFrom or
 * transform must never be called on them.
 */
package com.renlalio.cloudlibrary.drawing;

/**
 * add and subtract change this vector and return it; plus, minus, scaled and negated return new
 * vectors.
 */
public class Offset3 {
	public double x;
	public double y;
	public double z;
	
	static final Offset3 UNIT_X = new Offset3(1, 0, 0);
	static final Offset3 UNIT_Y = new Offset3(0, 1, 0);
	static final Offset3 UNIT_Z = new Offset3(0, 0, 1);
	
	Offset3() {
		this.x = 0;
		this.y = 0;
		this.z = 0;
	}
	
	public Offset3(double x, double y, double z){
		this.x = x;
		this.y = y;
		this.z = z;  
	}

	Offset3(Offset3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	public void set(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Offset3 scaled(double scale) {
		Offset3 result = new Offset3(this.x, this.y, this.z);
		result.x *= scale;
		result.y *= scale;
		result.z *= scale;
		
		return result;
	}
	
	
	public void copyFrom(Offset3 vector3) {
		this.x = vector3.x;
		this.y = vector3.y;
		this.z = vector3.z;
	}

	public Offset3 negated() {
		return new Offset3(-this.x, -this.y, -this.z);
	}

	@Override
	public String toString() {
		return String.format("%f,%f,%f", this.x, this.y, this.z);
	}
	
	/**
	 * Comma-separated; missing y or z stay 0, and components beyond three are ignored.
	 */
	public static Offset3 parse(String s) {
		
		// An empty string still splits into one element, so ss[0] always exists; e.g. "1.5,2"
		// gives (1.5, 2, 0).
		String ss[] = s.split(",");
		Offset3 result = new Offset3();
		result.x = DrawingUtil.parseDouble(ss[0]);
		if(ss.length >= 2) {
			result.y = DrawingUtil.parseDouble(ss[1]);
		}
		if(ss.length >= 3) {
			result.z = DrawingUtil.parseDouble(ss[2]);
		}
		return result;
	}

	/**
	 * Unsigned angle in [0, π], from the dot product divided by the product of lengths.
	 */
	double angleTo(Offset3 other) {
		double l1 = this.length();
		double l2 = other.length();
		
		double l3 = l1 * l2;
      // A zero-length side gives angle 0 rather than dividing by zero.
      if (l3 < 0.001) {
          return 0;
      }

		double dot = this.dot(other);
		// safeAcos absorbs rounding that pushes the ratio of nearly parallel vectors slightly past
		// ±1.
		return safeAcos(dot / l3);
	}

	public double dot(Offset3 other) {
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}
	
	public double length() {
		
		double sq = this.x * this.x + this.y * this.y + this.z * this.z;
      // Lengths under 1e-4 (square under 1e-8) count as zero.
      if (sq < 1e-8) {
          return 0;
      }
      return Math.sqrt(sq);
		
	}
	
	public double lengthSquared() {
		
		// Unlike length there is no cutoff, so tiny vectors give their true tiny square.
		return this.x * this.x + this.y * this.y + this.z * this.z;
		
	}
	
	/**
	 * Clamps rounding just past plus or minus 1; values farther out return 0.
	 */
	double safeAcos(double x) {
		
		if (x >= 1 && x < 1.00000001) {
			return 0;
		}
		else if (x <= (double)-1 && x > -1.00000001) {
			return Math.PI;
		}
		else if (x > -1 && x < 1) {
			return Math.acos(x);
		}
		else {
			return 0;
		}

	}
	
	/**
	 * Result lies in 0..2π; when normal · (this × other) is negative the angle is mirrored.
	 */
	double signedAngleTo(Offset3 other, Offset3 normal) {
		
		double angle = this.angleTo(other);
		// e.g. UNIT_X to UNIT_Y with normal UNIT_Z: angle π/2, the cross product (0,0,1) dots to
		// 1, so π/2 stays; with normal (0,0,−1) it becomes 3π/2.
		double cross = normal.dot(this.cross(other));
		if(cross < 0) {
			angle = Math.PI * 2 - angle;
		}

		return angle;
	}

	public Offset3 cross(Offset3 v) {
		
		// Right-handed: UNIT_X × UNIT_Y gives UNIT_Z.
		return new Offset3(this.y * v.z - this.z * v.y, this.z * v.x - this.x * v.z, this.x * v.y - this.y * v.x);
		
	}
	
	public Offset3 normalized() {
		
		double len = length();
      // length already returns 0 below 1e-4, so any nonzero length passes this test and a vector
      // counted as zero comes back as a copy.
      if (len > 1e-8) {
          return new Offset3(x / len, y / len, z / len);
      }
      else {
      	return new Offset3(this);
      }
      

	}

	/**
	 * Returns a perpendicular vector that is not normalised. Near the z axis it uses the xz plane
	 * so the result does not collapse to zero.
	 */
	public Offset3 perpendicular() {
		
		Offset3 normal = new Offset3();
      // Both x and y under 1/64 in size means the vector lies near the z axis, e.g. (0,0,1) gives
      // (1,0,0) instead of the zero vector (−y, x, 0) would give.
      if ((Math.abs(x) < (1.0 / 64)) &&
          (Math.abs(y) < (1.0 / 64))) {
          normal.x = z;
          normal.y = 0;
          normal.z = -x;
      }
      else {
          normal.x = -y;
          normal.y = x;
          normal.z = 0;
      }
      
      return normal;
	}

	public boolean isZero() {
		// True for every vector shorter than 1e-4, since length reports those as 0.
		return length() < 1e-8;
	}

	/**
	 * Applies only the 3x3 part of the matrix, with no translation. It overwrites this vector and
	 * also returns a copy.
	 */
	Offset3 transform(Matrix4 matrix) {
		
		// Components come from a copy taken before this vector is overwritten, so each row uses
		// the original values.
		Offset3 result = new Offset3(this.x, this.y, this.z);
		
		double x = (matrix.values[0][0] * result.x) + (matrix.values[0][1] * result.y) + (matrix.values[0][2] * result.z);
      double y = (matrix.values[1][0] * result.x) + (matrix.values[1][1] * result.y) + (matrix.values[1][2] * result.z);
      double z = (matrix.values[2][0] * result.x) + (matrix.values[2][1] * result.y) + (matrix.values[2][2] * result.z);
      this.x = x;
      this.y = y;
      this.z = z;
      result.set(this.x, this.y, this.z);
      
      return result;
	}
	

	public Offset3 add(Offset3 a) {
		this.x += a.x;
		this.y += a.y;
		this.z += a.z;
		return this;
	}
	
	public Offset3 plus(Offset3 a) {
		Offset3 result = new Offset3(this);
		result.x += a.x;
		result.y += a.y;
		result.z += a.z;
		return result;
	}

	public Offset3 subtract(Offset3 other) {
		
		this.x -= other.x;
		this.y -= other.y;
		this.z -= other.z;

		return this;
	}
	
	public Offset3 minus(Offset3 a) {
		Offset3 result = new Offset3(this);
		result.x -= a.x;
		result.y -= a.y;
		result.z -= a.z;
		return result;
	}

	public boolean isEqualTo(Offset3 b) {
		
		// Each component is checked on its own against 1e-6, so this is a box test, not a distance
		// test.
		return (Math.abs(this.x - b.x) < 0.000001) && (Math.abs(this.y - b.y) < 0.000001) && (Math.abs(this.z - b.z) < 0.000001);
		
	}

	public boolean isNear(Offset3 other, double epsilon) {
		
		// The comparison is strict, so epsilon 0 never matches.
		return (Math.abs(x - other.x) < epsilon) && (Math.abs(y - other.y) < epsilon) && (Math.abs(z - other.z) < epsilon);
		
	}

}
