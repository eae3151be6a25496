/*
 * Holds an ordered list of edges that meet end to end, where each edge may run either way, and
 * turns it into polygon forms. collectVertices flattens the chain into a vertex ring, which area
 * and intersects both read. buildOffsetPolygon follows shared endpoints to build a closed
 * ArcPolyline. relinkNeighbors moves each edge's side link from another chain onto this one.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * A sequence of edges joined end to end.
 */

public class EdgeChain {

    ArrayList<Edge> edges = new ArrayList<Edge>();

    EdgeChain() {
    }

    EdgeChain(ArrayList<Edge> source) {
        edges.addAll(source);
    }

    /**
     * Arcs are split at resolution 16, and the polygonArea result is divided by 1,000,000, so a
     * raw value of 2,500,000 returns 2.5.
     */
    double area() {
        ArrayList<Vector3> vertices = new ArrayList<Vector3>();
        collectVertices(vertices, 16);

        double areaI2 = Geometry.polygonArea(vertices);

        return areaI2 / 1000000.0;
    }

    boolean intersects(Vector3 coordinate, double aTolerance) {
        ArrayList<Vector3> vertices = new ArrayList<Vector3>();

        collectVertices(vertices, 16);
        // A closing vertex within 1.0 of the first one is dropped, so the polygon test does not
        // get a near-zero closing edge.
        if (vertices.size() > 0 && vertices.get(0).distanceTo(vertices.get(vertices.size() - 1)) < 1.0)
            vertices.remove(vertices.size() - 1);

        // Only a positive classification counts as a hit.
        boolean result = Geometry.classifyPointInPolygon(vertices, coordinate, aTolerance) > 0;
        return result;
    }

    /**
     * Needs at least two edges, because edges.get(1) is read. offset is used only as the tolerance
     * for matching endpoints. Returns null when fewer than two vertices remain after degenerate
     * vertices are removed.
     */
    ArcPolyline buildOffsetPolygon(double offset) {
        int nEdges = edges.size();
        ArcPolyline result = new ArcPolyline(nEdges + 1);
        Edge firstEdge = edges.get(0);
        Edge secondEdge = edges.get(1);
        Vector3 firstStart = firstEdge.start;
        Vector3 firstEnd = firstEdge.end;
        Vector3 secondStart = secondEdge.start;
        Vector3 secondEnd = secondEdge.end;

        double dp = offset;
        Vector3 currEndPos;
        // When the first edge's start touches the second edge, the first edge is appended with the
        // false flag and its start becomes the running end. Otherwise its end must touch the
        // second edge, and it is appended with the true flag.
        if (firstStart.distanceTo(secondStart) < dp || firstStart.distanceTo(secondEnd) < dp) {
            firstEdge.appendTo(result, 0, false);
            currEndPos = firstStart;
        } else {
            assert (firstEnd.distanceTo(secondStart) < dp || firstEnd.distanceTo(secondEnd) < dp);
            firstEdge.appendTo(result, 0, true);
            currEndPos = firstEnd;
        }

        for (int idxEdges = 1; idxEdges < nEdges; idxEdges++) {
            Edge currEdge = edges.get(idxEdges);
            Vector3 currStart = currEdge.start;
            Vector3 currEnd = currEdge.end;

            // An edge whose start meets the running end is appended with true, and its end becomes
            // the new running end. Otherwise its end must meet the running end, it is appended
            // with false, and its start becomes the running end.
            if (currStart.distanceTo(currEndPos) < dp) {
                currEdge.appendTo(result, idxEdges, true);
                currEndPos = currEnd;
            } else {
                assert (currEnd.distanceTo(currEndPos) < dp);
                currEdge.appendTo(result, idxEdges, false);
                currEndPos = currStart;
            }
        }
        result.setClosed(true);
        result.removeDegenerate();

        if (result.vertexCount() < 2)
            return null;

        return result;
    }

    /**
     * Rebuilds buffer from scratch. Edges flagged reversed add only endpoints, and other edges are
     * tessellated at the given resolution. After the first edge, the point shared with the last
     * buffered vertex is skipped and the rest is added in the matching order. For example, with
     * last (0,0) and a tessellation of (10,0),(5,0),(0,0), the last point is nearer, so (5,0) and
     * then (10,0) are added.
     */
    void collectVertices(ArrayList<Vector3> buffer, int arcToEdgeResolution) {
        buffer.clear();

        for (int idx = 0; idx < edges.size(); idx++) {
            Edge currentEdge = edges.get(idx);
            int currCount = buffer.size();
            if (currentEdge.reversed) {
                if (currCount > 0) {
                    double lastDistStart = buffer.get(currCount - 1).distanceTo(currentEdge.start);
                    double lastDistEnd = buffer.get(currCount - 1).distanceTo(currentEdge.end);
                    if (lastDistStart < lastDistEnd)
                        buffer.add(new Vector3(currentEdge.end));
                    else
                        buffer.add(new Vector3(currentEdge.start));
                } else {
                    buffer.add(new Vector3(currentEdge.start));
                    buffer.add(new Vector3(currentEdge.end));
                }
            } else {
                ArrayList<Vector3> newVertices = new ArrayList<Vector3>();
                currentEdge.tessellate(newVertices, arcToEdgeResolution);
                if (currCount == 0) {
                    buffer.addAll(newVertices);
                } else if (buffer.get(currCount - 1).distanceTo(newVertices.get(0)) < buffer.get(currCount - 1).distanceTo(newVertices.get(newVertices.size() - 1))) {
                    for (int idx2 = 1; idx2 < newVertices.size(); idx2++)
                        buffer.add(new Vector3(newVertices.get(idx2)));
                } else {
                    for (int idx2 = newVertices.size() - 2; idx2 >= 0; idx2--)
                        buffer.add(new Vector3(newVertices.get(idx2)));
                }
            }
        }
    }

    /**
     * An edge whose left link is from gets only its left link changed, even if its right link is
     * also from.
     */
    public void relinkNeighbors(EdgeChain from) {
        for (int idx = 0; idx < edges.size(); idx++) {
            Edge currEdge = edges.get(idx);

            if (currEdge.leftChain == from)
                currEdge.leftChain = this;
            else if (currEdge.rightChain == from)
                currEdge.rightChain = this;
        }
    }
}
