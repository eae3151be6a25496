package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * Faces are built from edges joined at vertices that lie within tolerance of each other. Tracing
 * writes leftChain, rightChain, mark and joints onto the Edge objects themselves.
 */
public class PlanarGraph {


    PlanarGraph(){
        edges = new ArrayList<Edge>();
        outerFace = null;
        pendingFace = null;
        faces = new ArrayList<EdgeChain>();
        nodes = new ArrayList<>();
        tolerance = 1.0;
    }

    PlanarGraph(ArrayList<Edge> edgeSet) {
        edges = new ArrayList<Edge>();
        // The list is copied, but the Edge objects are shared with the caller and are changed by
        // splitting and tracing.
        edges.addAll( edgeSet);
        outerFace = null;
        pendingFace = null;
        faces = new ArrayList<EdgeChain>();
        nodes = new ArrayList<>();
        tolerance = 1.0;
    }

    EdgeChain traceFaces() {
        // trace all faces of the planar graph built from the edges

        if (edges.size() == 0)
            return null;

        // Nodes are built only on the first call. Later calls reuse them and skip edge sides that
        // are already claimed.
        if (nodes.size() == 0)
            collapseDangling(false);

        int ns = edges.size();
        if (ns == 0)
            return null;

        // for each edge start trying to trace a face
        for (int i=0;i<ns;i++) {
            Edge edge = edges.get(i);
            Vertex v = edge.startJoint;
            // Edges with no start joint, such as dangling edges cut loose by collapseDangling, are
            // not traced.
            if (v == null)
                continue;
            // Each edge starts with no pending face, so a failed trace from the previous edge does
            // not carry over.
            pendingFace = null;
            if (edge.leftChain == null) {
                startFace(edge, v, false);
            }
            // A side already claimed by a committed face is not traced again.
            if (edge.rightChain == null) {
                startFace(edge, v, true);
            }
        }
        outerFace = selectOuterFace();

        return outerFace;
    }

    EdgeChain traceOuterFace() {
        // find the leftmost vertex - we always start here becuase we know this
        // vertex must belong to the outside face of the graph.
        // Dangling leaf edges are removed before tracing.

        if (edges.size() == 0)
            return null;

        if (nodes.size() == 0)
            collapseDangling(true);

        if (edges.size() == 0)
            return null;

        Vertex leftmost = nodes.get(0);
        for (int i=1;i<nodes.size();i++) {
            Vertex v = nodes.get(i);
            // Ties in x within 1e-10 go to the lower y, so distinct points give a single leftmost
            // vertex.
            if (v.position.x < leftmost.position.x ||
                    Math.abs(v.position.x - leftmost.position.x) < .0000000001 && v.position.y < leftmost.position.y)
                leftmost = v;
        }

        // for each edge streaming out of this vertex start trying to trace a face
        for (int i=0;i<leftmost.edges.size();i++) {
            Edge edge = leftmost.edges.get(i);
            Vertex v = edge.startJoint;
            if (v == null)
                continue;
            pendingFace = null;
            if (edge.leftChain == null) {
                startFace(leftmost.edges.get(i), v, false);
            }
            if (edge.rightChain == null) {
                startFace(leftmost.edges.get(i), v, true);
            }
        }
        outerFace = selectOuterFace();
        return outerFace;
    }



    EdgeChain findNearestFace(Vector3 pt, ArrayList<EdgeChain>foundFaces, boolean findOthers) {
        // find the shortest inner face containing the point
        if (traceFaces() == null)
            return null;
        // Twice the outer area exceeds every face area, so the first inner face
        // containing the point is always accepted.
        double shortest = outerFace.area()*2;
        double[] lengths = new double[faces.size()];
        EdgeChain nearest = null;
        for (int i=0;i<faces.size();i++) {
            EdgeChain face = faces.get(i);
            lengths[i] = face.area();
            if (face != outerFace)
                if (face.intersects(pt, tolerance))
                    if (lengths[i] < shortest) {
                        shortest = lengths[i];
                        nearest = face;
               }
        }
        if (nearest == null)
            return nearest;

        if (!findOthers)
          return nearest;



        // Only faces with an area strictly smaller than the nearest face are candidates for
        // the extra faces.
        boolean[] valid = new boolean[faces.size()];
        for (int i=0;i<faces.size();i++) {
            if (lengths[i] < shortest)
                valid[i] = true;
            else
                valid[i] = false;
        }
        for (int i=0;i<faces.size();i++) {
            // Each pass takes the longest remaining candidate. excludeFaces always invalidates
            // that candidate, so the loop ends after at most faces.size() passes.
            int bestFace = i;
            double largest = 0;
            boolean found = false;
            for (int ii=0;ii<faces.size();ii++) {
                if (valid[ii]) {
                    if (lengths[ii] > largest) {
                        if (lengths[ii] < shortest) {
                            bestFace = ii;
                            found = true;
                            largest = lengths[ii];
                        }
                    }
                }
            }
            if (!found)
                break;
            EdgeChain candidate = faces.get(bestFace);
            ArrayList<Vector3> vertices = new ArrayList<>();
            candidate.collectVertices(vertices, 16);
            boolean fullCoverage = true;
            for (int ii = 0; ii < vertices.size(); ii++) {
                if (!nearest.intersects(vertices.get(ii), tolerance)) {
                    fullCoverage = false;
                    // still exclude the faces covered by this candidate
                    excludeFaces(candidate, vertices, valid);
                    break;
                }
            }
            // A candidate is added only if every one of its vertices lies in the nearest face.
            // Faces covered by it are then dropped so they are not reported again.
            if ( fullCoverage) {
                foundFaces.add(candidate);
                excludeFaces(candidate, vertices, valid);
            }
        }
        return nearest;
    }

    // private methods

    // add the nodes of all edges not shorter than the tolerance; optionally
    // remove dangling edges and the nodes left without edges
    void collapseDangling(boolean removeDangling) {
        // Edges shorter than tolerance get no nodes and take no part in tracing.
        double trim = tolerance;
        int count = edges.size();
        Edge edge;
        for (int i=0;i<count;i++) {
            edge = edges.get(i);
            if (!(edge.length() < trim))
                addEdgeNodes(edge);
        }

        if (!removeDangling)
            return;

        // collapse dangling vertices-
        Vertex from;
        ArrayList<Vertex> vList = new ArrayList<Vertex>();
        vList.addAll(nodes);
        for (int i=0;i<vList.size();i++) {
            from = vList.get(i);
            // A vertex with a single edge ends a dangling chain. Removing that edge can leave its
            // other vertex dangling too, so that vertex is queued and the list grows while it is
            // being scanned.
            if (from.edges.size() == 1) {
                edge = from.edges.get(0);
                edges.remove(edge);
                from.edges.clear();
                Vertex to;
                if (edge.startJoint == from)
                    to = edge.endJoint;
                else
                    to = edge.startJoint;
                // remove edge from 'to' vertex
                to.edges.remove(edge);
                // The joints are cleared so tracing skips the removed edge.
                edge.endJoint = null;
                edge.startJoint = null;
                // re-wind to look for more dangles
                vList.add(to);
            }
        }
        // remove dangling nodes
        vList.clear();
        // Nodes left with no edges are dropped; the rest keep their order.
        for (int i=0;i<nodes.size();i++) {
            Vertex v = nodes.get(i);
            if (v.edges.size() > 0)
                vList.add(v);
        }
        nodes.clear();
        nodes.addAll(vList);

    }

    void setTolerance(double newTolerance) {
        tolerance = newTolerance;
    }

    //delta to help determine intersections and position on edges
    double tolerance;

    // edge set
    ArrayList <Edge> edges;

    // outside face
    EdgeChain outerFace;

    // the work-in-progress face under construction
    EdgeChain pendingFace;

    // results of face tracing
    final static int RESULT_FAIL = 5001;
    final static int RESULT_LOOP = 5002;
    final static int RESULT_CLOSED = 5000;
    final static int RESULT_NONE = 0;

    // list of traced edge faces (internal loops)
    ArrayList<EdgeChain> faces;

    // list of planar vertices
    ArrayList<Vertex> nodes;


/// *** extraction operations
    // introduce all vertices where edges cross or end on a
    // running edge.
    void splitIntersectingEdges() {


        Vector3 pt0 = new Vector3(), pt1 = new Vector3();
        for (int e=0;e<edges.size();e++) {
            Edge trace0 = edges.get(e);
            // The count is taken once per outer edge. Pieces added by splitting get their own
            // outer pass later, because e is checked against the live size.
            int eCount = edges.size();
            for (int i=0;i<eCount;i++) {
                if (i==e)
                    continue;
                int[] type = new int[1];
                Edge trace1 = edges.get(i);
                if (trace0.intersect(trace1, pt0, pt1, type, 2)) {
                    ArrayList<Vector3> insertVertex = new ArrayList<Vector3>();
                    if (type[0] == 2 && pt0.distanceTo(pt1) < tolerance)
                        type[0] = 1;
                    Vector3 pmx = new Vector3();
                    if (type[0] == 1) {

                        if (trace1.projectPoint( pt0, pmx, tolerance))
                            if (!(pt0.distanceTo(trace0.start) < tolerance) && !(pt0.distanceTo(trace0.end) < tolerance)) {
                                insertVertex.add( pt0);
                                splitEdge(trace0, insertVertex);
                            }
                    }
                    else {
                        // find out if we need to split segment with one or both points
                        if (trace1.projectPoint(pt0, pmx, tolerance))
                            if (pt0.distanceTo(trace0.start) > tolerance && pt0.distanceTo(trace0.end) > tolerance)
                                insertVertex.add( pt0);
                        if (trace1.projectPoint(pt1, pmx, tolerance))
                            if (pt1.distanceTo(trace0.start) > tolerance && pt1.distanceTo(trace0.end) > tolerance)
                                insertVertex.add(pt1);
                        if (insertVertex.size()!= 0)
                            splitEdge(trace0, insertVertex);
                    }
                }

            }
        }
    }

    /**
     * The original edge object is kept and shortened to become the first piece, and the new pieces
     * are appended to edges. With two points the pieces run start to pt0, pt0 to pt1, and pt1 to
     * end.
     */
    void splitEdge(Edge edge, ArrayList<Vector3> vertices) {
        // split the edge at one or two points, adding the new pieces to the edge set
        Edge newEdge;
        if (!edge.curved) {

            if (vertices.size() == 1) {

                newEdge = edge.duplicate();
                edge.end.copyFrom(vertices.get(0));
                newEdge.start.copyFrom(vertices.get(0));
                edges.add(newEdge);
            }
            else {
                Vector3 pt0 = vertices.get(0);
                Vector3 pt1 = vertices.get(1);
                if (edge.start.distanceTo(pt0) > edge.start.distanceTo(pt1)) {
                    // order the split points by their distance from the start point
                    Vector3 pt2 = pt1;
                    pt1 = pt0;
                    pt0 = pt2;
                }
                Edge oldEdge = edge.duplicate();
                // The end is saved before the next line overwrites it.
                oldEdge.end.copyFrom(edge.end);
                edge.end.copyFrom(pt0);
                oldEdge.start.copyFrom(pt1);
                edges.add(oldEdge);
                newEdge = edge.duplicate();
                newEdge.end.copyFrom(pt1);
                newEdge.start.copyFrom(pt0);
                edges.add(newEdge);
            }
        }
        else {
            if (vertices.size() == 1) {
                // split the simple case first
                newEdge = edge.duplicate();
                // The end is copied to the new piece before the original edge is cut at the split
                // point.
                newEdge.end.copyFrom(edge.end);
                newEdge.start.copyFrom(vertices.get(0));
                edge.end.copyFrom(vertices.get(0));
                edges.add(newEdge);
            }
            else {
                Vector3 pt0 = vertices.get(0);
                Vector3 pt1 = vertices.get(1);
                double a0 = Geometry.directionAngle(edge.center, edge.start);
                double a1 = Geometry.directionAngle(edge.center, edge.end);
                double a2 = Geometry.directionAngle(edge.center, pt0);
                double a3 = Geometry.directionAngle(edge.center, pt1);
                // Angles above the end angle are moved down by a full turn so both points compare
                // along the arc. For example, with the end at 0.5, a point at 6.0 becomes about
                // -0.28.
                if (a2 > a1)
                    a2 -= 2 * Math.PI;
                if (a3 > a1)
                    a3 -= 2 * Math.PI;
                if (edge.clockwise ? a2 < a3 : a2 > a3) {
                    // order the split points by their angle around the center, in the arc's turn
                    Vector3 pt2 = pt1;
                    pt1 = pt0;
                    pt0 = pt2;
                }
                Edge oldEdge = edge.duplicate();
                oldEdge.end.copyFrom(edge.end);
                edge.end.copyFrom(pt0);
                oldEdge.start.copyFrom(pt1);
                edges.add(oldEdge);
                newEdge = edge.duplicate();
                newEdge.end.copyFrom(pt1);
                newEdge.start.copyFrom(pt0);
                edges.add(newEdge);
            }
        }
    }

    // register both end points of the edge with a matching or new node
    void addEdgeNodes(Edge edge) {
        Vertex from;
        for (int i=0;i<2;i++) {
            // i = 0 handles the start point and i = 1 the end point. A point within tolerance of
            // an existing node joins the first such node, not the nearest one.
            from = findNode( nodes, i == 1 ? edge.end: edge.start);
            if (from != null) {
                from.insertEdge(edge, tolerance);
            }
            else {
                Vertex root = new Vertex(i == 1 ? edge.end :edge.start);
                root.insertEdge(edge, tolerance);
                nodes.add(root);
            }
        }
    }

    // find the vertex
    Vertex findNode(ArrayList<Vertex>vertices, Vector3 posn) {
        for (int i=0;i<vertices.size();i++) {
            Vertex v = vertices.get(i);
            Vector3 d = v.position;
            double g = d.distanceTo(posn);
            // The distance must be strictly below tolerance; null is returned when no vertex
            // qualifies.
            if (g < tolerance)
                return v;
        }
        return null;
    }


    /*
    Greedy turning trace of a face, recursing through extendFace.
    */
    // continue tracing a left or right face from the given edge
    int traceStep(Vertex sourceVertex, Edge sourceEdge, boolean turnSide) {

        if (pendingFace == null)
            return RESULT_FAIL;
        // tracing mark 0 to left side, 1 to right
        Vertex to;
        int mark;
        // The mark is the side relative to the edge's own direction. Going start to end, a
        // turnSide trace claims the right (1) and otherwise the left (0); going backward, the
        // sides swap.
        if (sourceVertex == sourceEdge.startJoint) {
            to = sourceEdge.endJoint;
            mark =  (turnSide) ? 1:0;
        }
        else {
            to = sourceEdge.startJoint;
            mark = (turnSide) ? 0:1;
        }
        // check to see if this edge is slated for another face
        if ( (sourceEdge.rightChain != null) && (mark != 0) ||
                (sourceEdge.leftChain != null) && (mark == 0))
            return RESULT_FAIL;

        // mark this edge as used on the correct side.
        sourceEdge.mark = mark;
        if (to == null)
            return RESULT_FAIL;
        // for each vertex, iterate forward or backward through its edges
        // looking for the correct side
        int i=0,en = to.edges.size();
        while (i<en) {
            if (sourceEdge == to.edges.get(i))
                break;
            i++;
        }
        // Neighbours are tried cyclically, starting just after the incoming edge going forward or
        // just before it going backward. Edges claimed on both sides are skipped.
        if (turnSide) {
            // walk forward through the vertex edges
            for (int b=1;b<en;b++) {
                int next = i + b;
                if (next >= en)
                    next -= en;
                Edge nextEdge = to.edges.get(next);
                if (nextEdge.leftChain != null && nextEdge.rightChain != null)
                    continue;
                // Each step recurses through extendFace, so stack depth grows with the number of
                // edges in a face.
                int rv = extendFace(to, nextEdge, turnSide);
                // A loop result keeps the search going only while the incoming edge is still the
                // last one in the pending face. Once the face has been rewound, the result is
                // passed up.
                if (rv != RESULT_NONE) {
                    if (rv != RESULT_LOOP)
                        return rv;
                    else {
                        // keep trying while this edge is still the last one of the face
                        if (pendingFace.edges.get(pendingFace.edges.size() - 1) != sourceEdge)
                            return rv;
                    }
                }
            }
        }
        else {
            // walk backward through the vertex edges
            for (int b=1;b<en;b++) {
                int next = i - b;
                if (next < 0)
                    next += en;
                Edge nextEdge = to.edges.get(next);
                if (nextEdge.leftChain != null && nextEdge.rightChain != null)
                    continue;
                int rv = extendFace(to, nextEdge, turnSide);
                if (rv != RESULT_NONE) {
                    if (rv != RESULT_LOOP)
                        return rv;
                    else {
                        // keep trying while this edge is still the last one of the face
                        if (pendingFace.edges.get(pendingFace.edges.size() - 1) != sourceEdge)
                            return rv;
                    }
                }
            }
        }
        // No neighbour led to a closed face or a loop.
        return RESULT_FAIL;
    }

    // start a new face
    void startFace(Edge edge,  Vertex sourceVertex, boolean turnSide) {
        pendingFace = new EdgeChain();
        pendingFace.edges.add( edge);
        // The trace always begins at the edge's start joint, and the face is committed only when
        // it closes.
        if (traceStep(edge.startJoint, edge, turnSide) == RESULT_CLOSED)
            commitFace();
    }

    // extend the pending face with an edge
    int extendFace(Vertex sourceVertex, Edge edge, boolean turnSide) {

        if (edge == null)
            return RESULT_NONE;

        // Reaching the first edge again closes the face. Arriving at its end joint instead drops
        // that edge from the face but still reports the face as closed.
        if (edge == pendingFace.edges.get(0)) {
            if (sourceVertex == pendingFace.edges.get(0).startJoint)
                return RESULT_CLOSED; // the face is valid
            else
                // the edge is not traceable
                pendingFace.edges.remove(0); // here we try to chop off a length while still tracing a face
            return RESULT_CLOSED;
        }

        // test for an incidence with an edge already used in this face
        if (pendingFace.edges.contains(edge)) {
            // we enclose another virtual face
            // we still need to add this edge to the other candidate faces.
            int en = pendingFace.edges.size();
            // atEdge is at least 1 here, because a match at index 0 already returned above, so
            // atEdge - 1 is a valid index.
            int atEdge = 0;
            while (atEdge < en) {
                if (pendingFace.edges.get(atEdge) == edge)
                    break;
                atEdge++;
            }
            ArrayList<Edge> loopIt = new ArrayList<Edge>();

            // we need to chop off the part of the outside face (as we are off on the internal loop)
            // we do this by rewinding.
            Edge prevEdge = pendingFace.edges.get(atEdge - 1);
            // prevJoint is the joint of prevEdge that it shares with the repeated edge.
            Vertex prevJoint = prevEdge.startJoint != edge.startJoint && prevEdge.startJoint != edge.endJoint ?
                    prevEdge.endJoint : prevEdge.startJoint;

            // rewind to start of loop
            while (pendingFace.edges.get(0) != edge) {
                loopIt.add(pendingFace.edges.get(0));
                pendingFace.edges.remove(0);
            }
            // keep a top-level edge to bridge the ends
            if (sourceVertex != prevJoint){
                // When the trace came back through a different joint, the repeated edge also
                // leaves the part that gets committed.
                loopIt.add(pendingFace.edges.get(0));
                pendingFace.edges.remove(0);
            }

            // commit off this bridged face
            commitFace();

            // add all off the internal loop to a new face
            pendingFace = new EdgeChain();
            // The edges before the loop become the new pending face, so the outer trace continues
            // from them.
            pendingFace.edges.addAll(loopIt);
            return RESULT_LOOP;
        }
        // add the edge to the chain and try tracing
        pendingFace.edges.add(edge);
        int rv = traceStep(sourceVertex, edge, turnSide);
        if (rv == RESULT_CLOSED || rv == RESULT_NONE || rv == RESULT_LOOP)
            return rv;
        // On failure the edge is removed again so the pending face is as before, and NONE lets the
        // caller try the next neighbour.
        pendingFace.edges.remove(pendingFace.edges.size() - 1);
        return RESULT_NONE;
    }

    // finish a face and add it to the collection
    void commitFace() {
        // add recent member Edges
        faces.add( pendingFace);
        for (int i=0;i<pendingFace.edges.size();i++) {
            Edge e = pendingFace.edges.get(i);
            // A nonzero mark means the face lies on the edge's right side.
            if (e.mark != 0)
                e.rightChain = pendingFace;
            else
                e.leftChain = pendingFace;
        }
    }

    EdgeChain selectOuterFace() {

        int faceCount = faces.size();
        EdgeChain outer = null;
        // Two faces means a single loop traced on both sides. A point beside the first edge's
        // midpoint, offset by 1/100 of the edge length (5 for a 500-long edge), is classified
        // against face 0. A result of 0 picks the left chain, a positive result the right chain,
        // and a negative result leaves the outer face null.
        if (faceCount == 2) {
            EdgeChain outerFace = faces.get(0);
            // use the first edge of the first face: a point just beside its
            // midpoint selects the side of the outer face
            Edge edge = outerFace.edges.get(0);
            Vector3 mid = Geometry.midpoint(edge.start, edge.end);
            mid.copyFrom(mid.plus(edge.getDirection().perpendicular().scaled(edge.length()/100)));
            int result = outerFace.buildOffsetPolygon(.2).classifyPoint(new Point2D(mid.x,mid.y), .2 );
            if (result == 0) {
                outer = edge.leftChain;
                this.outerFace = outer;
            }
            else if (result > 0) {
                outer = edge.rightChain;
                this.outerFace = outer;
            }
        }
        else {
            double outerLength = 0;
            for (int i=0;i<faceCount;i++) {
                EdgeChain faceo = faces.get(i);
                double area = faceo.area();
                // Otherwise the face with the largest area becomes the outer face.
                if (Math.abs(area) > outerLength) {
                    outerLength = Math.abs(area);
                    outer = faceo;
                }
                else if (Math.abs(area) == outerLength) {
                    // same area - use the first edge of the face:
                    // a point just beside its midpoint decides
                    Edge edge = faceo.edges.get(0);
                    Vector3 mid = Geometry.midpoint(edge.start, edge.end);
                    Offset3 norm= edge.getDirection().perpendicular();
                    // On a tie, the test point is pushed 1/1000 of the first edge's length toward
                    // this face's own side (2 for a 2000-long edge). If the face contains that
                    // point the face is skipped; otherwise it replaces the current choice.
                    if (faceo == edge.rightChain)
                        norm = norm.negated();
                    mid.copyFrom( mid.plus(norm.scaled(edge.length()/1000)));
                    if (faceo.intersects(mid, 1)) {
                        continue;
                    }
                    outer = faceo;
                }
            }
        }
        return outer;
    }

    void excludeFaces(EdgeChain acceptedFace, ArrayList<Vector3>points, boolean []valid) {

        for (int i=0;i<valid.length;i++) {
            if (!valid[i])
                continue;
            EdgeChain loop = faces.get(i);
            if (loop == acceptedFace)
                continue;
            // exclude the face unless one of its vertices classifies as 0
            // against the accepted points
            ArrayList<Vector3> vertices = new ArrayList<>();
            loop.collectVertices(vertices, 16);
            boolean contained = true;
            // A face is dropped unless at least one of its vertices classifies as 0 against the
            // accepted points, with tolerance 1e-6.
            for (int ii = 0; ii < vertices.size(); ii++) {
                int result = Geometry.classifyPointInPolygon(points, vertices.get(ii), .000001);
                if (result == 0) {
                    contained = false;
                    break;
                }
            }
            if (contained)
                valid[i] = false;
        }
         // The accepted face itself is always invalidated last.
         for (int ii = 0; ii < faces.size(); ii++)
            if (faces.get(ii) == acceptedFace) {
                valid[ii] = false;
                break;
            }
    }

    }
