/*
 * Extends Line with links from an edge to its start and end Vertex and to the EdgeChain on each
 * side. clone and copy both go through duplicate, which builds the new edge with the copy
 * constructor. A copy therefore starts with null joints and chains and a mark of 0.
 */
package com.renlalio.cloudlibrary.drawing;

/**
 * A Line that also keeps its two joints and the edge chains on either side.
 */
public class Edge extends Line {

    Edge() {
    }

    Edge(Edge other) {
        super(other);
    }

    Edge(Vector3 start, Vector3 end) {
        super(start, end);
    }

    Edge(Vector3 start, Vector3 end, Vector3 center, boolean clockwise) {
        super(start, end, center, clockwise);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    @Override
    protected Line copy() {
        return duplicate();
    }

    protected Edge duplicate() {
        Edge result = new Edge(this);
        return result;
    }

    Vertex startJoint = null;
    Vertex endJoint = null;
    EdgeChain leftChain = null;
    EdgeChain rightChain = null;
    public int mark = 0;
}
