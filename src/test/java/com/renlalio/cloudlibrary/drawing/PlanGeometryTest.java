/*
 * Checks the plan's geometry on small hand-built shapes whose answers can be worked out by hand.
 * The tests cover polygon area and centroid, the ordering of outline segments, face tracing in a
 * planar graph, the merging of sketched walls, routes for corner and bay windows, and wall sides
 * under a stretch. They also cover splitting shapes into boxes, the two comparators, splitting
 * edges where they cross, and joint state. points and ring turn flat x, y lists into points and
 * into closed wall rings, and each test builds its own objects.
 */
package com.renlalio.cloudlibrary.drawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The geometry rules the plan rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanGeometryTest {

    /**
     * Reads the arguments as x, y pairs with z set to 0; an odd count would index past the end.
     */
    private static ArrayList<Vector3> points(double... xy) {
        ArrayList<Vector3> list = new ArrayList<Vector3>();
        for (int i = 0; i < xy.length; i += 2)
            list.add(new Vector3(xy[i], xy[i + 1], 0));
        return list;
    }

    /** Walls along a closed point list. */
    private static ArrayList<Edge> ring(double... xy) {
        // Each point is joined to the next one, and the last is joined back to the first.
        ArrayList<Vector3> p = points(xy);
        ArrayList<Edge> walls = new ArrayList<Edge>();
        for (int i = 0; i < p.size(); i++)
            walls.add(new Wall(p.get(i), p.get((i + 1) % p.size())));
        return walls;
    }

    /**
     * A 4000 square with its 2000 x 2000 top-right quarter removed: 16e6 - 4e6 = 12e6 square
     * units.
     */
    private static final double[] L_SHAPE = {0, 0, 4000, 0, 4000, 2000, 2000, 2000, 2000, 4000, 0, 4000};

    @Test
    public void areaOfAnLShapedRoom() {
        // Both area methods report 12.0 for the 12e6 square units, a factor of 1e6 below
        // ArcPolyline.area, which reports the 8e6 box below as it is.
        assertEquals(12.0, Polygons.area(points(L_SHAPE)), 1e-9);
        assertEquals(12.0, new EdgeChain(ring(L_SHAPE)).area(), 1e-9);
    }

    @Test
    public void outlineSegmentsRunEndToStart() {
        ArrayList<Edge> walls = ring(0, 0, 4000, 0, 4000, 3000, 0, 3000);
        // Reversing wall 1 makes its end meet wall 2's end; orderSegments must flip it so each
        // segment ends where the next starts, with index 3 wrapping to 0.
        Line flipped = walls.get(1);
        Vector3 start = flipped.start;
        flipped.start = flipped.end;
        flipped.end = start;
        Outline outline = new Outline(walls);
        outline.orderSegments();
        for (int i = 0; i < 4; i++)
            assertEquals(0, outline.segments.get(i).end.distanceTo(outline.segments.get((i + 1) % 4).start), 1e-9);
    }

    @Test
    public void facesOfFourRoomsAroundACross() {
        // The ring puts a point at the middle of each side of a 6000 square, so each side is two
        // walls and the four inner walls can meet them.
        ArrayList<Edge> walls = ring(0, 0, 3000, 0, 6000, 0, 6000, 3000, 6000, 6000, 3000, 6000, 0, 6000, 0, 3000);
        // the inner walls leave the centre east, west, north, south: not in angular order
        Vector3 centre = new Vector3(3000, 3000, 0);
        for (Vector3 end : points(6000, 3000, 0, 3000, 3000, 6000, 3000, 0))
            walls.add(new Wall(centre, end));
        PlanarGraph graph = new PlanarGraph(walls);
        // Five faces: the four 3000-square rooms of 9.0 each, plus the face of area 36.0 that
        // traceFaces returns.
        assertEquals(36.0, graph.traceFaces().area(), 1e-9);
        assertEquals(5, graph.faces.size());
        // The point (1000, 1000) lies in the bottom-left room. walls.get(11) is the inner wall
        // from the centre to (3000, 0), one of its four edges.
        EdgeChain room = graph.findNearestFace(new Vector3(1000, 1000, 0), new ArrayList<EdgeChain>(), false);
        assertEquals(9.0, room.area(), 1e-9);
        assertEquals(4, room.edges.size());
        assertTrue(room.edges.contains(walls.get(11)));
    }

    @Test
    public void sketchedWallsAreMergedSplitAndTrimmed() {
        ArrayList<Wall> sketch = new ArrayList<Wall>();
        // This wall nearly overlaps the first one: it is 5 off at x 2000. The vertical wall
        // crosses both at x 2500, and the 100-long wall at x 7000 stands alone.
        sketch.add(new Wall(new Vector3(0, 0, 0), new Vector3(3000, 0, 0)));
        sketch.add(new Wall(new Vector3(2000, 5, 0), new Vector3(5000, 0, 0)));
        sketch.add(new Wall(new Vector3(2500, -1000, 0), new Vector3(2500, 1000, 0)));
        sketch.add(new Wall(new Vector3(7000, 0, 0), new Vector3(7100, 0, 0)));
        ArrayList<Wall> merged = new ArrayList<Wall>();
        new WallMerger(sketch, 200).mergeWalls(merged);
        double[] lengths = new double[merged.size()];
        for (int i = 0; i < lengths.length; i++)
            lengths[i] = merged.get(i).length();
        // The expected lengths add to 7000: 5000 along y near 0, cut at x 2500 into two 2500s, and
        // the 2000-long crossing wall cut at y 0 into two 1000s. The short wall does not appear.
        assertEquals("[2500.0, 1000.0, 2500.0, 1000.0]", java.util.Arrays.toString(lengths));
    }

    @Test
    public void cornerWindowRouteFollowsItsWalls() {
        ArrayList<Wall> walls = new ArrayList<Wall>();
        for (Edge edge : ring(0, 0, 4000, 0, 4000, 3000, 0, 3000))
            walls.add((Wall) edge);
        Route route = new Route();
        // The first corner sits 0.5 off the right wall, but findCollidingComponent must still
        // return that wall.
        route.points.addAll(points(4000, 2200, 4000.5, 3000, 3200, 3000));
        assertSame(walls.get(1), route.findCollidingComponent(walls));
        ArrayList<Wire> wires = new ArrayList<Wire>();
        route.createWires(wires);
        assertEquals(2, wires.size());
        // The second leg runs from (4000.5, 3000) to (3200, 3000), which gives 800.5.
        assertEquals(800.5, wires.get(1).length, 1e-9);
        assertEquals(Wire.TYPE_WIRE, wires.get(1).type);
    }

    /**
     * Each side is written as kind:startX-endX followed by a space, which is why the expected
     * strings end with a space.
     */
    private static String sides(Wall wall) {
        StringBuilder text = new StringBuilder();
        for (Handle side : wall.parts)
            text.append(side.kind).append(':').append(side.start.x).append('-').append(side.end.x).append(' ');
        return text.toString();
    }

    @Test
    public void wallSidesHoldABayWindowAndFollowAStretch() {
        // The editor has a null activity and null zoom, which rebuildSides accepts here.
        Editor editor = new Editor(null, null);
        Wall wall = new Wall(new Vector3(0, 0, 0), new Vector3(4000, 0, 0));
        Route bay = new Route();
        // The two-point bay gives one wire spanning 1000..3000; its owner is set by hand. Kind 1
        // marks that span and kind 0 the plain wall on either side.
        bay.points.addAll(points(1000, 0, 3000, 0));
        ArrayList<Wire> wires = new ArrayList<Wire>();
        bay.createWires(wires);
        wires.get(0).owner = wall;
        wall.openings.add(wires.get(0));
        wall.rebuildSides(editor);
        assertEquals("0:0.0-1000.0 1:1000.0-3000.0 0:3000.0-4000.0 ", sides(wall));

        // the end side (550) is too short to take up 1000, so the first side does and the door moves
        wall = new Wall(new Vector3(0, 0, 0), new Vector3(4000, 0, 0));
        // Sides before the stretch are 0..2550, 2550..3450 and 3450..4000. After the stretch the
        // first side takes all 1000, so 2550 becomes 3550, the door becomes 3550..4450, and its
        // anchor moves from 3000 to 4000.
        Wire door = new Wire(new Vector3(3000, 0, 0), new Offset3(0, 1, 0), 900, Wire.TYPE_SINGLE, wall);
        wall.openings.add(door);
        wall.rebuildSides(editor);
        wall.end.set(5000, 0, 0);
        wall.stretch(new Offset3(1000, 0, 0), true);
        assertEquals(4000, door.anchor.x, 1e-9);
        assertEquals("0:0.0-3550.0 1:3550.0-4450.0 0:4450.0-5000.0 ", sides(wall));
    }

    @Test
    public void lShapeSplitsIntoTwoBoxes() {
        // The L splits into a 4000 x 2000 box (8e6) and a 2000 x 2000 box (4e6).
        ArcPolyline shape = new ArcPolyline(points(L_SHAPE));
        shape.setClosed(true);
        ArrayList<ArcPolyline> boxes = new ArrayList<ArcPolyline>();
        ArrayList<ArcPolyline> others = new ArrayList<ArcPolyline>();
        HullUtils.decompose(shape, boxes, others, 0);
        assertEquals(2, boxes.size());
        assertEquals(0, others.size());
        assertEquals(8e6, boxes.get(0).area(), 1e-3);
        assertEquals(4e6, boxes.get(1).area(), 1e-3);

        // a box with an arc is kept whole, arc and all
        shape = new ArcPolyline(points(0, 0, 4000, 0, 4000, 2000, 0, 2000));
        shape.setClosed(true);
        // Bulge 0.5 on vertex 2 curves one edge. boxes still holds two from the first call, so
        // expecting 0 means decompose empties its output lists first.
        shape.setBulge(2, 0.5);
        HullUtils.decompose(shape, boxes, others, 0);
        assertEquals(0, boxes.size());
        assertEquals(1, others.size());
        assertEquals(0.5, others.get(0).bulges[2], 0);
    }

    @Test
    public void routeAroundACornerKeepsItsLegOnAShortWall() {
        // The corner has a 1000 wall along x and a 3000 wall along y. The route comes down the
        // long wall and runs out to x 1500, past the end of the short wall.
        Vertex corner = new Vertex(new Vector3(0, 0, 0));
        corner.edges.add(new Wall(new Vector3(0, 0, 0), new Vector3(1000, 0, 0)));
        corner.edges.add(new Wall(new Vector3(0, 0, 0), new Vector3(0, 3000, 0)));
        Route route = new Route();
        route.points.addAll(points(0, 2000, 0, 0, 1500, 0));
        assertTrue(route.routeAround(corner, new Vector3(), new Vector3(0, 0, 0)));
        // the leg along the 1000 wall, 120 thick, becomes (1000 - 120) / 2
        assertEquals(440, route.points.get(2).x, 1e-9);
        // The leg on the 3000 wall keeps its end at y 2000.
        assertEquals(2000, route.points.get(0).y, 1e-9);
        BoundingBox box = new BoundingBox();
        route.drawRoute(box);
        // The box's right edge at 440 shows that drawRoute draws the shortened leg.
        assertEquals(440, box.max.x, 1e-9);
    }

    @Test
    public void polygonMeasuresLeaveThePointsAndIgnoreTheirOrder() {
        ArrayList<Vector3> l = points(L_SHAPE);
        // 0.75 equals the L's 12 over the 16 of its bounding square; the next line checks that the
        // list was not changed.
        assertEquals(0.75, Polygons.minAreaRatio(l), 1e-9);
        assertEquals(4000, l.get(1).x, 1e-9);
        // A clockwise square that repeats its first point still has its centroid at its middle,
        // (1000, 1000).
        Vector3 c = Polygons.centroid(points(0, 0, 0, 2000, 2000, 2000, 2000, 0, 0, 0));
        assertEquals(1000, c.x, 1e-9);
        assertEquals(1000, c.y, 1e-9);
    }

    @Test
    public void piecesOfThreeSizesSortBothWays() {
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        ArrayList<ArcPolyline> boxes = new ArrayList<ArcPolyline>();
        for (int i = 0; i < 32; i++) {
            // (i * 2) % 3 cycles 0, 2, 1, so the sides run 1000, 3000, 2000 and repeat: eleven
            // 1000s, eleven 3000s and ten 2000s.
            double side = 1000 * (1 + i * 2 % 3);
            candidates.add(new Candidate(i, 0, side, side, 0, 0));
            boxes.add(new ArcPolyline(points(0, 0, side, 0, side, side, 0, side)));
            boxes.get(i).setClosed(true);
        }
        // Flags 0 put the 3000 pieces first and flags 2 put the 1000 pieces first. Each pass sorts
        // fresh copies, so it never starts from the other pass's order.
        for (int flags = 0; flags <= 2; flags += 2) {
            ArrayList<Candidate> c = new ArrayList<Candidate>(candidates);
            ArrayList<ArcPolyline> b = new ArrayList<ArcPolyline>(boxes);
            Collections.sort(c, new ExtentComparator(flags));
            Collections.sort(b, new ValueComparator(flags));
            double first = flags == 2 ? 1000 : 3000;
            assertEquals(first, c.get(0).prevLen, 0);
            assertEquals(first * first, b.get(0).area(), 1e-3);
        }
    }

    /** Total length of the edges after splitting: pieces that cross or overlap add to it. */
    private static double splitLength(Edge... edges) {
        // Splitting keeps the total length, so a piece that is duplicated or overlaps another one
        // raises the sum.
        PlanarGraph graph = new PlanarGraph(new ArrayList<Edge>(Arrays.asList(edges)));
        graph.splitIntersectingEdges();
        double total = 0;
        for (Edge edge : graph.edges)
            total += edge.length();
        return total;
    }

    @Test
    public void edgesCrossedTwiceSplitIntoPiecesEndToEnd() {
        // an arc of 280 degrees about c from 60 to 340 crosses the line at 210 and 330 degrees
        Vector3 c = new Vector3(2000, 1500, 0);
        // sqrt(750000) is 866.03, so this point is at 60 degrees on radius 1000. The line y = 1000
        // lies 500 below c, where sin is -0.5, at 210 and 330 degrees.
        Vector3 at60 = c.plus(new Offset3(500, Math.sqrt(750000), 0));
        Vector3 at340 = c.plus(new Offset3(1000 * Math.cos(Math.toRadians(340)), 1000 * Math.sin(Math.toRadians(340)), 0));
        double total = 4000 + 1000 * Math.toRadians(280);
        Vector3 a = new Vector3(0, 1000, 0), b = new Vector3(4000, 1000, 0);
        assertEquals(total, splitLength(new Edge(a, b), new Edge(at60, at340, c, false)), 1e-6);
        assertEquals(total, splitLength(new Edge(at60, at340, c, false), new Edge(a, b)), 1e-6);
        // The same arc is given with its ends swapped and the flag true, and the edges are given
        // in both orders; all must give the same total.
        assertEquals(total, splitLength(new Edge(at340, at60, c, true), new Edge(a, b)), 1e-6);
    }

    @Test
    public void jointsTakeTheModeOfTheMoveOnTheirSide() {
        Wall wall = new Wall(new Vector3(0, 0, 0), new Vector3(3000, 0, 0));
        // A single side covers the whole wall, and the wall has lengthSet true before the joints
        // are updated.
        Handle side = new Handle(wall.start, wall.end, wall);
        wall.parts.add(side);
        wall.lengthSet = true;
        ArrayList<MoveAction> moves = new ArrayList<MoveAction>();
        moves.add(new MoveAction(side, 1, new Offset3(100, 0, 0), 0));
        wall.updateJoints(moves);
        // The side's state becomes the move's mode, 1.
        assertEquals(1, side.state);
    }
}
