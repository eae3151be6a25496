/*
 * Holds a 4x4 transform for drawing points: the set methods build translation, scale and axis
 * rotation, product and multiply compose them, and inverse undoes one. Points are multiplied as
 * column vectors, so with multiply and translate appending on the right the newest factor acts on
 * a point first.
 */
package com.renlalio.cloudlibrary.drawing;

/**
 * A 4x4 transform, values[row][column], with the translation in column 3 (see Vector3.transform).
 * A new matrix is the identity; the set methods replace the whole matrix.
 */
public class Matrix4 {
	double[][] values = new double[4][4];

	public Matrix4() {
		setIdentity();
	}

	/**
	 * The rows are copied value by value, so later changes to other do not reach this matrix.
	 */
	public Matrix4(Matrix4 other) {
		set(other);
	}

	void setIdentity() {
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				values[i][j] = i == j ? 1.0 : 0.0;
	}

	public void set(Matrix4 other) {
		for (int i = 0; i < 4; i++)
			System.arraycopy(other.values[i], 0, values[i], 0, 4);
	}

	/**
	 * this = this × m; returns this.
	 */
	public Matrix4 multiply(Matrix4 m) {
		set(product(this, m));
		return this;
	}

	/**
	 * The result is a new matrix, so a or b may be the very object a caller then overwrites, as
	 * multiply does with this.
	 */
	public static Matrix4 product(Matrix4 a, Matrix4 b) {
		Matrix4 result = new Matrix4();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				double sum = 0;
				for (int k = 0; k < 4; k++)
					sum += a.values[i][k] * b.values[k][j];
				result.values[i][j] = sum;
			}
		return result;
	}

	/**
	 * Returns the inverse as a new matrix (Gauss-Jordan with partial pivoting); this is unchanged.
	 */
	public Matrix4 inverse() {
		// Builds the 4x8 block [A | I]; row reduction turns it into [I | A⁻¹], read back from
		// columns 4 to 7.
		double[][] a = new double[4][8];
		for (int i = 0; i < 4; i++) {
			System.arraycopy(values[i], 0, a[i], 0, 4);
			a[i][4 + i] = 1.0;
		}
		for (int col = 0; col < 4; col++) {
			int pivot = col;
			for (int row = col + 1; row < 4; row++)
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
					pivot = row;
			// Moving the row with the largest entry in this column up front avoids dividing by a
			// small pivot.
			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			// For a singular matrix p is 0 here, and the division fills the result with infinities
			// or NaN.
			double p = a[col][col];
			for (int j = 0; j < 8; j++)
				a[col][j] /= p;
			for (int row = 0; row < 4; row++) {
				double f = a[row][col];
				if (row != col && f != 0)
					for (int j = 0; j < 8; j++)
						a[row][j] -= f * a[col][j];
			}
		}
		Matrix4 result = new Matrix4();
		for (int i = 0; i < 4; i++)
			System.arraycopy(a[i], 4, result.values[i], 0, 4);
		return result;
	}

	/**
	 * this = this × translation(t).
	 */
	public void translate(Offset3 t) {
		// As the right factor, the translation acts on points before the existing transform.
		Matrix4 m = new Matrix4();
		m.setTranslation(t);
		multiply(m);
	}

	public void setTranslation(Offset3 t) {
		setIdentity();
		values[0][3] = t.x;
		values[1][3] = t.y;
		values[2][3] = t.z;
	}

	/**
	 * Scales by sx, sy, sz about base.
	 */
	public void setScale(double sx, double sy, double sz, Vector3 base) {
		setIdentity();
		values[0][0] = sx;
		values[1][1] = sy;
		values[2][2] = sz;
		// (1 − s)·base keeps base fixed: x' = s·x + (1 − s)·base.x, e.g. s 2 and base 5 map 5 to 5
		// and 7 to 9.
		values[0][3] = (1.0 - sx) * base.x;
		values[1][3] = (1.0 - sy) * base.y;
		values[2][3] = (1.0 - sz) * base.z;
	}

	public void setRotation(double angle, Offset3 axis) {
		// Rotates about the axis through the origin.
		setRotation(angle, Vector3.ZERO, axis);
	}

	/**
	 * Turns by angle (counterclockwise seen from the tip of axis) about the axis through center.
	 */
	public void setRotation(double angle, Vector3 center, Offset3 axis) {
		// The axis is normalized first, so only its direction matters.
		Offset3 n = axis.normalized();
		double c = Math.cos(angle), s = Math.sin(angle), t = 1.0 - c;
		setIdentity();
		values[0][0] = t * n.x * n.x + c;
		values[0][1] = t * n.x * n.y - s * n.z;
		values[0][2] = t * n.x * n.z + s * n.y;
		values[1][0] = t * n.x * n.y + s * n.z;
		values[1][1] = t * n.y * n.y + c;
		values[1][2] = t * n.y * n.z - s * n.x;
		values[2][0] = t * n.x * n.z - s * n.y;
		values[2][1] = t * n.y * n.z + s * n.x;
		values[2][2] = t * n.z * n.z + c;
		// The translation column is center − R·center, which makes center a fixed point of the
		// rotation.
		for (int i = 0; i < 3; i++)
			values[i][3] = (i == 0 ? center.x : i == 1 ? center.y : center.z)
					- values[i][0] * center.x - values[i][1] * center.y - values[i][2] * center.z;
	}
}
