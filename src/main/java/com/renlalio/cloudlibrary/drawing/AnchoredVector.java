/*
 * Pairs a target vertex with its own copy of an offset vector.
 */
package com.renlalio.cloudlibrary.drawing;

class AnchoredVector {
	Vertex target;

	Offset3 vector; 

	AnchoredVector(Vertex target, Offset3 vector) {
		this.target = target;
		this.vector = new Offset3(vector);
	}
}
