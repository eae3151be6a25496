package com.renlalio.cloudlibrary.drawing;

/**
 * Keeps its own copy of vector, so later changes to the argument do not affect it.
 */
class AnchoredVector {
	Vertex target;

	Vector32 vector; 

	AnchoredVector(Vertex target, Vector32 vector) {
		this.target = target;
		this.vector = new Vector32(vector);
	}
}
