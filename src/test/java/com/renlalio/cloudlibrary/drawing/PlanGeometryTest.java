package com.renlalio.cloudlibrary.drawing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * E8: the geometry rules the plan rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanGeometryTest {

    private static ArrayList<Vector3> points(double... xy) {
        ArrayList<Vector3> list = new ArrayList<Vector3>();
        for (int i = 0; i < xy.length; i += 2)
            list.add(new Vector3(xy[i], xy[i + 1], 0));
        return list;
    }

    /** Walls along a closed point list. */
    private static ArrayList<Edge> ring(double... xy) {
        ArrayList<Vector3> p = points(xy);
        ArrayList<Edge> walls = new ArrayList<Edge>();
        for (int i = 0; i < p.size(); i++)
            walls.add(new Wall(p.get(i), p.get((i + 1) % p.size())));
        return walls;
    }

    private static final double[] L_SHAPE = {0, 0, 4000, 0, 4000, 2000, 2000, 2000, 2000, 4000, 0, 4000};

    @Test
    public void areaOfAnLShapedRoom() {
        assertEquals(12.0, Polygons.area(points(L_SHAPE)), 1e-9);
        assertEquals(12.0, new EdgeChain(ring(L_SHAPE)).perimeter(), 1e-9);
    }

    @Test
    public void outlineSegmentsRunEndToStart() {
        ArrayList<Edge> walls = ring(0, 0, 4000, 0, 4000, 3000, 0, 3000);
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
        ArrayList<Edge> walls = ring(0, 0, 3000, 0, 6000, 0, 6000, 3000, 6000, 6000, 3000, 6000, 0, 6000, 0, 3000);
        // the inner walls leave the centre east, west, north, south: not in angular order
        Vector3 centre = new Vector3(3000, 3000, 0);
        for (Vector3 end : points(6000, 3000, 0, 3000, 3000, 6000, 3000, 0))
            walls.add(new Wall(centre, end));
        PlanarGraph graph = new PlanarGraph(walls);
        assertEquals(36.0, graph.traceFaces().perimeter(), 1e-9);
        assertEquals(5, graph.faces.size());
        EdgeChain room = graph.findNearestFace(new Vector3(1000, 1000, 0), new ArrayList<EdgeChain>(), false);
        assertEquals(9.0, room.perimeter(), 1e-9);
        assertEquals(4, room.edges.size());
        assertTrue(room.edges.contains(walls.get(11)));
    }

    @Test
    public void sketchedWallsAreMergedSplitAndTrimmed() {
        ArrayList<Wall> sketch = new ArrayList<Wall>();
        sketch.add(new Wall(new Vector3(0, 0, 0), new Vector3(3000, 0, 0)));
        sketch.add(new Wall(new Vector3(2000, 5, 0), new Vector3(5000, 0, 0)));
        sketch.add(new Wall(new Vector3(2500, -1000, 0), new Vector3(2500, 1000, 0)));
        sketch.add(new Wall(new Vector3(7000, 0, 0), new Vector3(7100, 0, 0)));
        ArrayList<Wall> merged = new ArrayList<Wall>();
        new WallMerger(sketch, 200).mergeWalls(merged);
        double[] lengths = new double[merged.size()];
        for (int i = 0; i < lengths.length; i++)
            lengths[i] = merged.get(i).length();
        assertEquals("[2500.0, 1000.0, 2500.0, 1000.0]", java.util.Arrays.toString(lengths));
    }

    @Test
    public void cornerWindowRouteFollowsItsWalls() {
        ArrayList<Wall> walls = new ArrayList<Wall>();
        for (Edge edge : ring(0, 0, 4000, 0, 4000, 3000, 0, 3000))
            walls.add((Wall) edge);
        Route route = new Route();
        route.points.addAll(points(4000, 2200, 4000.5, 3000, 3200, 3000));
        assertSame(walls.get(1), route.findCollidingComponent(walls));
        ArrayList<Wire> wires = new ArrayList<Wire>();
        route.createWires(wires);
        assertEquals(2, wires.size());
        assertEquals(800.5, wires.get(1).length, 1e-9);
        assertEquals(Wire.TYPE_WIRE, wires.get(1).type);
    }

    private static String sides(Wall wall) {
        StringBuilder text = new StringBuilder();
        for (Handle side : wall.parts)
            text.append(side.kind).append(':').append(side.start.x).append('-').append(side.end.x).append(' ');
        return text.toString();
    }

    @Test
    public void wallSidesHoldABayWindowAndFollowAStretch() {
        Editor editor = new Editor(null, null);
        Wall wall = new Wall(new Vector3(0, 0, 0), new Vector3(4000, 0, 0));
        Route bay = new Route();
        bay.points.addAll(points(1000, 0, 3000, 0));
        ArrayList<Wire> wires = new ArrayList<Wire>();
        bay.createWires(wires);
        wires.get(0).owner = wall;
        wall.openings.add(wires.get(0));
        wall.rebuildSides(editor);
        assertEquals("0:0.0-1000.0 1:1000.0-3000.0 0:3000.0-4000.0 ", sides(wall));

        // the end side (550) is too short to take up 1000, so the first side does and the door moves
        wall = new Wall(new Vector3(0, 0, 0), new Vector3(4000, 0, 0));
        Wire door = new Wire(new Vector3(3000, 0, 0), new Vector32(0, 1, 0), 900, Wire.TYPE_SINGLE, wall);
        wall.openings.add(door);
        wall.rebuildSides(editor);
        wall.end.set(5000, 0, 0);
        wall.stretch(new Vector32(1000, 0, 0), true);
        assertEquals(4000, door.anchor.x, 1e-9);
        assertEquals("0:0.0-3550.0 1:3550.0-4450.0 0:4450.0-5000.0 ", sides(wall));
    }

    @Test
    public void lShapeSplitsIntoTwoBoxes() {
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
        shape.setBulge(2, 0.5);
        HullUtils.decompose(shape, boxes, others, 0);
        assertEquals(0, boxes.size());
        assertEquals(1, others.size());
        assertEquals(0.5, others.get(0).bulges[2], 0);
    }
}
