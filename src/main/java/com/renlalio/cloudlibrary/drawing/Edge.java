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

    /**
     * Copies only the Line data; joints, chains and mark keep their defaults in the copy.
     */
    protected Edge duplicate() {
        Edge result = new Edge(this);
        return result;
    }

    /**
     * Direction angle in [0, 2π) of the edge leaving its start (atStart) or its end: a Vertex keeps
     * its edges in this angular order, which face tracing walks round.
     */
    double distanceAt(boolean atStart) {
        return angle(atStart);
    }

    /**
     * distanceAt for the end of this edge lying within precision of point.
     */
    double distanceFrom(Vector3 point, double precision) {
        return distanceAt(start.distanceTo(point) < precision);
    }

    Vertex startJoint = null;
    Vertex endJoint = null;
    EdgeChain leftChain = null;
    EdgeChain rightChain = null;
    public int mark = 0;
}
