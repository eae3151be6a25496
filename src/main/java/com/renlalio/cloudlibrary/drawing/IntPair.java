/*
 * Holds a row and a column; the constructor takes the row first.
 */
package com.renlalio.cloudlibrary.drawing;

public class IntPair {
	int column;
	int row;
	IntPair(int row, int column) {
		this.column = column;
		this.row = row;
	}
}
