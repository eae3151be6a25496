/*
 * A plain value holder filled for each kept vertex; the constructor copies its six arguments into
 * the package-private fields in order, with no checks.
 */
package com.renlalio.cloudlibrary.drawing;

/**
 * A vertex of an outline where the turn exceeds a right angle (HullUtils.collectArcs): its index,
 * the turn, the lengths of the edges before and after it, and their direction angles.
 */
class Candidate {
	int index;
	double span;
	double prevLen;
	double currLen;
	double startAngle;
	double endAngle;

	Candidate(int index, double span, double prevLen, double currLen, double startAngle, double endAngle) {
		this.index = index;
		this.span = span;
		this.prevLen = prevLen;
		this.currLen = currLen;
		this.startAngle = startAngle;
		this.endAngle = endAngle;
	}
}
