/*
 * Outline holds the walls that form a model's outer boundary, as a chain of edges plus a matching
 * `segments` list of the same walls. `orderSegments` flips walls so that each one ends where the
 * next begins. `computeOffsetPath` intersects each wall with the next to build a closed polyline,
 * with bulges on curved walls; the exterior `area` is measured on it. Two searches find a wall by
 * ray or by distance. `findBounds` lazily fills the cached `points` through `generatePoints` and
 * then takes the box of those points.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * Tracks the outside outline of the model
 */

public class Outline  extends EdgeChain {

    public int tag;
    /**
     * Outline points sampled from the offset polygon by `generatePoints`. The list is empty until
     * then, and `findBounds` fills it on first use.
     */
    public ArrayList<Vector3> points = new ArrayList<Vector3>();
    /**
     * The constructor fills this with the same walls as `edges`. `orderSegments` and the
     * `allSegments` search in `findClosestSegment` read it.
     */
    public ArrayList<Wall> segments = new ArrayList<Wall>();


    public final static int CODE_0 = 0;
    public final static int CODE_1 = 1;
    public final static int CODE_2 = 2;
    public final static int CODE_3 = 3;
    public final static int CODE_4 = 4;
    public final static int CODE_5 = 5;
    public final static int CODE_6 = 6;
    public final static int CODE_7 = 7;
    public final static int CODE_8 = 8;
    public final static int CODE_9 = 9;
    public final static int CODE_10 = 10;

    /**
     * Create a new outline from a set of edges, which must be walls; segments holds them too.
     */
    public Outline(ArrayList<Edge> edgeSet){
        super(edgeSet);
        // Each edge is cast to `Wall`, so any other edge type throws `ClassCastException`.
        for (int i = 0; i < edgeSet.size(); i++)
            segments.add((Wall) edgeSet.get(i));
    }

    /**
     * Create an empty face.
     */
    Outline(){
        super();
    }

    public void collectOpenings(ArrayList<Wire> openings) {

        Wall wall;
        // Reads the inherited `edges`, not `segments`. Openings are appended in edge order, and
        // the caller's list is not cleared first.
        for (int i=0; i<edges.size(); i++) {
            wall = (Wall) edges.get(i);
            openings.addAll(wall.openings);
        }
    }

    public void orderSegments() {

        // put edges in order so that start->end->start->end
        Wall edge, edge2;
        Vector3 p;
        EdgeChain pchain;
        double distToStart, distToEnd, distHereToEnd;
        Vertex pv;
        for (int i=0; i<this.segments.size() -1; i++) {
            edge = this.segments.get(i);
            edge2 = this.segments.get(i+1);
            // Only the first wall is checked against both ends of its successor. Each later wall
            // was already aligned as `edge2` in the previous pass.
            if (i== 0)  {
                distToStart = edge.start.distanceTo(edge2.start);
                distToEnd = edge.start.distanceTo(edge2.end);
                // 10 is the corner-matching distance. Example: edge (0,0)->(100,0) and edge2
                // (0,0)->(0,100) give `distToStart` 0, so edge is flipped to (100,0)->(0,0).
                // edge.end (0,0) is then 100 from edge2.end, so edge2 stays as it is.
                if (distToStart < 10 || distToEnd < 10) {
                    // start is wrong, need to reverse
                    p = new Vector3();
                    // The first wall is flipped by copying coordinates into its existing start and
                    // end objects, so any other holder of those vectors sees the change. `edge2`
                    // below swaps references instead.
                    p.copyFrom(edge.start);
                    edge.start.copyFrom(edge.end);
                    edge.end.copyFrom(p);
                    // Left and right chains and the joints are swapped with the endpoints, so they
                    // stay attached to the same sides and corners after the flip.
                    pchain = edge.leftChain;
                    edge.leftChain = edge.rightChain;
                    edge.rightChain =  pchain;

                    pv = edge.startJoint;
                    edge.startJoint = edge.endJoint;
                    edge.endJoint = pv;
                }

            }

            distHereToEnd = edge.end.distanceTo(edge2.end);
            if (distHereToEnd < 10) {
                // second edge needs to be reversed
                p = edge2.start;
                edge2.start = edge2.end;
                edge2.end = p;
                pchain = edge2.leftChain;
                edge2.leftChain = edge2.rightChain;
                edge2.rightChain = pchain;

                pv = edge2.startJoint;
                edge2.startJoint = edge2.endJoint;
                edge2.endJoint = pv;
            }
            else {
                edge.end.distanceTo(edge2.start);
            }
        }

    }

    ArcPolyline computeOffsetPath( double offset) {
        // compute a collection of lines which are offset from the wall edges
        // and compute their intersections
        int vertexCount = this.edges.size();
        // Needs at least two edges, because `get(1)` throws otherwise.
        Wall wall1 = (Wall) this.edges.get(0);
        Vector3 p1a = wall1.start, p1b = wall1.end;
        Wall wall2 = (Wall) this.edges.get(1);
        Vector3 p2a = wall2.start, p2b = wall2.end;
        // find the direction of wall1
        Vector3 wall1End;

        // `wall1End` becomes wall1's endpoint that is shared with wall2: `p1a` if it coincides
        // with either end of wall2, otherwise `p1b`.
        wall1End = (p1a.distanceTo(p2a) < 0.000001) ? p1a : p1b;
        wall1End = (p1a.distanceTo(p2b) < 0.000001) ? p1a: wall1End;
        Vector3 intersect = new Vector3();
        ArrayList<Vector3> intersections = new ArrayList<>();

        // Any failed or distant intersection aborts the whole path with null. With offset 10, for
        // example, a corner more than 1000 from the current wall end is rejected.
        for (int w =0;w<vertexCount;w++) {
            Wall wA = (Wall) this.edges.get(w);
            // The index wraps, so the last wall pairs with the first and the loop closes.
            Wall wB = (Wall) this.edges.get(w + 1 == vertexCount ? 0 : w + 1);
            Vector3 s1A = wB.start;
            Vector3 s1B = wB.end;
            if (!wA.intersectAt(wB, this, wall1End, intersect))
                return null;
            // reject intersections too far away from the current wall end
            if (intersect.distanceTo(wall1End) > 100 * offset)
                return null;
            // the last intersection starts the polyline
            if ((w + 1) == vertexCount)
                intersections.add(0,new Vector3( intersect));
            else
                intersections.add(new Vector3(intersect));
            // The next corner is the end of wB away from the current corner. If `s1A` lies within
            // `offset` of `wall1End`, wB continues to `s1B`.
            wall1End = s1A.distanceTo(wall1End) < offset ? s1B : s1A;
        }
        // now create the poly line
        ArcPolyline pl = new ArcPolyline(vertexCount);
        for (int w=0;w<vertexCount;w++) {
            Wall wall = (Wall) this.edges.get(w);
            // After the insert at index 0, `intersections[w]` and `intersections[w+1]` (wrapping)
            // are the two corners that bound wall w.
            if (!wall.curved) {
                pl.insertVertex(w, new Point2D(intersections.get(w).x, intersections.get(w).y), 0);
                continue;
            }
            double bf;
            // The bulge is taken from the two corners, with the corner nearer `wall.start` first.
            // It is negated when corner w lies nearer `wall.end`, and negated again for a reversed
            // wall, so two flips cancel.
            if (intersections.get(w).distanceTo(wall.start) < intersections.get(w).distanceTo(wall.end)) {
                bf = Geometry.bulgeFactor(intersections.get(w), intersections.get(w + 1 == vertexCount ? 0 : w+1), wall.center);
            }
            else {
                bf = Geometry.bulgeFactor(intersections.get(w+1 == vertexCount ? 0 : w+1), intersections.get(w), wall.center);
            }
            bf = (intersections.get(w).distanceTo(wall.start) > intersections.get(w).distanceTo(wall.end)) ? -bf : bf;
            bf =  (wall.reversed) ? -bf : bf;
            pl.insertVertex(w, new Point2D(intersections.get(w).x, intersections.get(w).y),bf);
        }
        pl.setClosed(true);
        pl.removeDegenerate();
        // A path that `removeDegenerate` leaves with fewer than two vertices counts as failure.
        if (pl.vertexCount() < 2)
            pl = null;
        return pl;
    }

    Wall findNearestSegment(Vector3 p, Offset3 dir, Wall wall, Vector3 intersection) {
        // find closest intersection with a ray from p along dir
        Edge trace = new Edge(p, p.plus(dir.scaled(900000)));
        Vector3 hitPoint = new Vector3(), intersection2;
        intersection2 = new Vector3();
        int[] intersectionType = new int[2];
        // `intersection` is written only on a closer hit. When nothing is hit it is left untouched
        // and null is returned.
        double closestIntersection = 1e20;
        Wall intersectionWall = null;
        for (int i=0;i<this.edges.size();i++) {
            Wall trial = (Wall) this.edges.get(i);
            // The wall passed in is skipped, so a ray cast from it does not report its own wall.
            if (trial == wall)
                continue;
            if (trace.intersect(trial, hitPoint, intersection2, intersectionType, 1)) {
                Edge traceTo = new Edge(p, hitPoint);
                double d = p.distanceTo( hitPoint);
                if (d < closestIntersection) {
                    intersection.set(hitPoint.x, hitPoint.y, hitPoint.z);
                    closestIntersection = d;
                    intersectionWall = trial;
                }
            }
        }
        return intersectionWall;
    }

        Wall findClosestSegment(Vector3 center, Vector3 intersection, double maxDistance, boolean allSegments) {
        // Flattens the caller's `center` in place, not a copy.
        center.z = 0;
            Vector3 pTest = new Vector3();
            // Starting at `maxDistance` means only hits strictly nearer than it are accepted.
            double maxDiff=maxDistance;
            Wall wall = null;
            double[] distances = new double[2];

            for (int iw = 0; iw < this.edges.size(); iw++) {
                Wall w = (Wall) this.edges.get(iw);
                if (w.hitTest(center, pTest, distances)) {
                    if (distances[0] < maxDiff) {
                        maxDiff = distances[0];
                        intersection.copyFrom(pTest);
                        wall = w;
                    }
                }
            }
            // `segments` is searched after `edges`. A wall present in both lists keeps its first
            // match, because an equal distance does not replace it.
            if (allSegments) {
                for (int t = 0; t < segments.size(); t++) {
                    if (segments.get(t).hitTest(center, pTest, distances)) {
                        if (distances[0] < maxDiff) {
                            wall = segments.get(t);
                            maxDiff = distances[0];
                            intersection.copyFrom(pTest);
                        }
                    }
                }
            }
            // Moves the hit from the wall line to the face on the center's side. For example, with
            // thickness 200, a hit at (0,0) and normal (0,1), the candidates are (0,100) and
            // (0,-100); a center at (0,300) picks (0,100).
            if (wall != null) {
                // move to the wall face nearest to the center
                Offset3 v = wall.getDirection();
                Offset3 normal = v.perpendicular();
                Vector3  p1 = intersection.plus(normal.scaled(wall.thickness/2));
                Vector3 p2 = intersection.minus(normal.scaled(wall.thickness/2));
                if (center.distanceTo(p1) < center.distanceTo(p2))
                    intersection.copyFrom(p1);
                else
                    intersection.copyFrom(p2);
            }
            return wall;
    }

        public float area(boolean interior) {

            // get the polygon from offset
            if (interior) {
                // The interior area is the plain area of the chain.
                return (float) area();
            }
            else {
                // The exterior area uses the offset path with offset 10 and divides by 1000000, so
                // a path area of 12000000 returns 12. The interior branch above returns `area()`
                // unscaled.
                ArcPolyline pl = computeOffsetPath(10);
                if (pl != null) {
                    return (float)(pl.area() / 1000000);
                }
                else
                    return 0;
            }
        }

    public void findBounds(Vector3 ptMin, Vector3 ptMax) {
        // Once `points` is filled it is reused without regeneration. If generation fails, `ptMin`
        // and `ptMax` keep whatever values they had.
        if (points.size() == 0) {
            if (!generatePoints())
                return;
        }
        ptMin.copyFrom( points.get(0));
        ptMax.copyFrom( points.get(0));
        for (int i=1;i<points.size();i++) {
            ptMin.minInPlace(points.get(i));
            ptMax.maxInPlace(points.get(i));
        }
    }

    public boolean generatePoints() {
        ArcPolyline outline = buildOffsetPolygon(10);
        if (outline != null) {
            // `points` is cleared only on success, so a failed call leaves the earlier points in
            // place.
            points.clear();
            outline.collectOutline(points, 16);
            return true;
        }
        return false;
    }

}
