/*
 * Breaks a closed, straight-edged ArcPolyline into pieces, separating four-vertex boxes from the
 * others. decompose works through a work list that grows as it goes. collectArcs finds corners
 * where the outline turns well past a right angle, and decompose chooses one with
 * ExtentComparator. pickCandidate casts rays from that corner to find a point on the outline, and
 * splitChain cuts the piece there into two pieces that go back on the list. Pieces with arcs,
 * fewer than four vertices or no corner found are final, and boxes are sorted at the end.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

public class HullUtils {

    /**
     * isCCW[0] receives the winding that projectOntoOutline reports, and the caller passes it on
     * to pickCandidate.
     */
    static void collectArcs(ArcPolyline shape, ArrayList<Candidate> out, boolean[] isCCW) {
        Point2D dummy = new Point2D();
        isCCW[0] = false; // direction unknown - will be determined
        shape.projectOntoOutline(dummy, isCCW, true);

        ArrayList<Line> edges = new ArrayList<Line>();
        shape.getEdges(edges);

        double dp = Math.PI / 2.0;
        // Needs at least one edge. Starting from the last edge makes the corner at index 0 compare
        // against the closing edge.
        Line prevSegment = edges.get(edges.size() - 1);
        double prevEndAngle = prevSegment.angle(true);
        double prevLen = prevSegment.length();

        for (int idx = 0; idx < edges.size(); idx++) {
            Line currSegment = edges.get(idx);

            double currStartAngle = currSegment.angle(true);
            double angleDiff = (isCCW[0]) ? (currStartAngle - prevEndAngle) : (prevEndAngle - currStartAngle);
            // Differences below -0.01 get a full turn added, so -π/2 becomes 3π/2, while tiny
            // negative noise stays near zero.
            if (angleDiff < -0.01)
                angleDiff += 2.0 * Math.PI;

            double currLen = currSegment.length();
            // A corner becomes a candidate when its difference is more than 0.1 past π/2. For
            // example, 3π/4 ≈ 2.356 exceeds 1.571 by 0.785 and qualifies, while an exact right
            // angle does not.
            if (angleDiff - dp > 0.1) {
                out.add(new Candidate(idx, angleDiff, prevLen, currLen, prevEndAngle, currStartAngle));
            }
            prevLen = currLen;
            prevEndAngle = currStartAngle;
        }
    }

    /**
     * Casts one ray per whole quarter turn in span from the candidate vertex, each 1e8 long, and
     * keeps the nearest or farthest hit on the outline. Returns false and leaves out unchanged
     * when no hit is usable.
     */
    static boolean pickCandidate(Candidate candidate, boolean isCCW, ArcPolyline shape, Vector3 out, boolean findNearest) {
        boolean result = false;

        double minProposedExtent = 1.0E8;
        double maxProposedExtent = 1.0;
        Vector3 center = new Vector3(); shape.getPoint(candidate.index, center);
        int nVertices = shape.vertexCount();
        // Counts the whole quarter turns in span, with 0.001 absorbing rounding. For example, span
        // 3π/4 gives 1.5, which truncates to 1 ray.
        int nSegments = (int)(((candidate.span * 2.0) + 0.001) / Math.PI);
        double dp = Math.PI / 2.0;
        double currAngle = candidate.startAngle + Math.PI;
        for (int idx = 1; idx <= nSegments; idx++) {
            if (isCCW)
                currAngle -= dp;
            else
                currAngle += dp;

            Matrix4 trans = new Matrix4();
            trans.setRotation(currAngle, Offset3.UNIT_Z);
            Offset3 dir = new Offset3(1.0, 0.0, 0.0);
            dir.transform(trans);
            Line ray = new Line(center, center.plus(dir.scaled(1.0E8)));

            ArrayList<Vector3> antipodalPts = new ArrayList<Vector3>();
            boolean haveIntersections = shape.collectIntersections(ray, antipodalPts, true);
            if (haveIntersections) {
                for (int idx2 = 0; idx2 < antipodalPts.size(); idx2++) {
                    Vector3 currAntipodal = antipodalPts.get(idx2);

                    int idxClosestVtx = shape.nearestVertexIndex(new Point2D(currAntipodal.x, currAntipodal.y), 0.01);
                    // Hits within 0.01 of the candidate vertex or either of its neighbours are
                    // skipped, since they come from the corner's own edges.
                    if (idxClosestVtx >= 0 && ((idxClosestVtx == (candidate.index + 1) % nVertices) || ((idxClosestVtx + 1) % nVertices == candidate.index) || idxClosestVtx == candidate.index))
                        continue;   // degenerate match with corner points

                    double thisExtent = currAntipodal.distanceTo(center);
                    // Only extents below 1e8 count as nearest, and only extents above 1.0 count as
                    // farthest.
                    if (findNearest) {
                        // nearest antipodal point
                        if (thisExtent < minProposedExtent) {
                            out.copyFrom(currAntipodal);
                            result = true;
                            minProposedExtent = thisExtent;
                        }
                    } else {
                        // farthest antipodal point
                        if (thisExtent > maxProposedExtent) {
                            out.copyFrom(currAntipodal);
                            result = true;
                            maxProposedExtent = thisExtent;
                        }
                    }
                }
            }
        }

        return result;
    }

    // splits off from shape the part starting at the candidate's vertex and ending at intersection,
    // and keeps the remaining part in shape. Returns false if intersection lies on no vertex or edge.
    static boolean splitChain(ArcPolyline shape, Candidate candidate, Vector3 intersection, ArcPolyline splitOff) {
        // The cut is matched first to a vertex within 0.01, in which case haveWhole is set and
        // that vertex itself is the cut. Otherwise the cut is matched to an edge index from
        // firstHitEdge, which is then used as a vertex index.
        int idx1 = shape.nearestVertexIndex(new Point2D(intersection.x, intersection.y), 0.01);
        boolean haveWhole = false;
        if (idx1 == -1) {
            idx1 = shape.firstHitEdge(new Point2D(intersection.x, intersection.y), 0.01);
        } else
            haveWhole = true;

        if (idx1 == -1)
            return false;

        Point2D tmp = new Point2D();
        int nVertices = shape.vertexCount();

        // Moving the cut index past nVertices lets the loop run forward across the wrap. For
        // example, with 6 vertices, candidate 4 and a cut at 1, the index becomes 7 and the
        // split-off takes vertices 4, 5, 0 and 1.
        if (idx1 < candidate.index)
            idx1 += nVertices;

        int candidateIdxCorrected = candidate.index;
        int idx2 = 0;
        for (int idx = candidateIdxCorrected; idx <= idx1; idx++, idx2++) {
            shape.getVertex(idx % nVertices, tmp);
            splitOff.insertVertex(idx2, tmp, 0.0);
        }
        if (!haveWhole)
            splitOff.insertVertex(idx2, new Point2D(intersection.x, intersection.y), 0.0);
        splitOff.setClosed(true);

        splitOff.removeDegenerate();

        // The remaining part runs from the cut back around to the candidate, so both pieces share
        // those two points. Continuing the example, the remainder is vertices 1, 2, 3 and 4. When
        // the cut lies on an edge, the cut point takes the place of vertex idx1.
        ArcPolyline splitRemain = new ArcPolyline(idx1 * 2);
        if (idx1 >= nVertices)
            idx1 -= nVertices;
        candidateIdxCorrected = candidate.index;
        if (candidateIdxCorrected < idx1)
            candidateIdxCorrected += nVertices;
        idx2 = 0;
        for (int idx = idx1; idx <= candidateIdxCorrected; idx++, idx2++) {
            if (!haveWhole && (idx == idx1))
                tmp.set(intersection.x, intersection.y);
            else
                shape.getVertex(idx % nVertices, tmp);
            splitRemain.insertVertex(idx2, tmp, 0.0);
        }
        splitRemain.setClosed(true);
        splitRemain.removeDegenerate();

        // shape is overwritten in place, so the caller's piece becomes the remainder.
        shape.assignFrom(splitRemain);
        return true;
    }

    /**
     * Splits a closed shape into four-vertex boxes and other pieces.
     *
     * @param shape     the closed shape to split
     * @param boxes     result: the pieces with four vertices
     * @param regular   result: all other pieces
     * @param status    sort and split options
     * @return false if the shape is not closed
     */
    static boolean decompose(ArcPolyline shape, ArrayList<ArcPolyline> boxes, ArrayList<ArcPolyline> regular, int status) {
        if (!shape.isClosed())
            return false;

        double eps = 0.000001;
        ArrayList<ArcPolyline> openList = new ArrayList<ArcPolyline>();

        // The loop is indexed because pieces are appended while it runs.
        openList.add(shape.copy());
        regular.clear();
        boxes.clear();

        for (int idx = 0; idx < openList.size(); idx++) {
            ArcPolyline currChain = openList.get(idx);
            currChain.removeDegenerate();

            int nVertices = currChain.vertexCount();
            if (nVertices < 4) {
                regular.add(currChain.copy());
            } else {
                // A piece with an arc is kept whole among the other pieces.
                boolean hasArc = false;
                for (int idx2 = 0; idx2 < nVertices; idx2++) {
                    double z = currChain.bulges[idx2];
                    if (Math.abs(z) > eps)
                        hasArc = true;
                }
                ArrayList<Candidate> candidates = new ArrayList<Candidate>();

                boolean[] isCCW = new boolean[1];
                if (!hasArc)
                    collectArcs(currChain, candidates, isCCW);
                if (candidates.size() == 0) {
                    if (currChain.vertexCount() == 4 && !hasArc) {
                        boxes.add(currChain.copy());
                    } else
                        regular.add(currChain.copy());
                } else {
                    // The candidate that sorts last is used, and the order comes from
                    // ExtentComparator with status.
                    Collections.sort(candidates, new ExtentComparator(status));
                    Candidate candidate = candidates.get(candidates.size() - 1);

                    Vector3 intersection = new Vector3();
                    // status bit 4 picks the farthest split point instead of the nearest
                    pickCandidate(candidate, isCCW[0], currChain, intersection, (status & 4) != 4);
                    ArcPolyline splitOff = new ArcPolyline(10);

                    // When splitting fails, the piece is added to neither result list.
                    if (splitChain(currChain, candidate, intersection, splitOff)) {
                        // After splitChain, currChain holds the remainder, so both halves go back
                        // on the list.
                        openList.add(currChain.copy());
                        openList.add(splitOff);
                    }
                }
            }

            // The method finishes once the current piece is the last one on the list. Boxes are
            // then sorted by ValueComparator with status.
            if (openList.size() <= idx + 1) {
                Collections.sort(boxes, new ValueComparator(status));
                return true;
            }
        }
        return true;
    }
}
