package com.renlalio.cloudlibrary.drawing;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A wall edge with a thickness, openings, labels and a list of sides. parts holds kind 0 plain
 * wall sides, kind 1 opening sides and kind 2 dock sides, ordered along the wall from start to
 * end.
 */
public class Wall extends Edge {

    /**
     * Type: wall
     */
    static final int TYPE_WALL = 0;

    /**
     * Type: window
     */
    static final int TYPE_WINDOW = 1;

    /**
     * Type: door
     */
    static final int TYPE_DOOR = 2;

    /**
     * The openings
     */
    ArrayList<Wire> openings = new ArrayList<Wire>();

    /**
     * Thickness
     */
    double thickness;

    /**
     * Whether the length was set explicitly
     */
    boolean lengthSet = false;

    /**
     * Orientation: 1 = mostly horizontal, 2 = mostly vertical
     */
    int orientation = 0;

    int pendingCount = 0;

    /**
     * The labels
     */
    ArrayList<Annotation> labels = new ArrayList<Annotation>();

    /**
     * Height
     */
    double height = 3000;

    /**
     * The sides
     */
    ArrayList<Handle> parts = new ArrayList<Handle>();

    /**
     * Whether corner windows may lie on the wall, and whether WallMerger may merge it
     */
    boolean enabled = true;
    boolean mergeable = true;

    boolean flagged = false;

    /**
     * WallMerger's marks, only ever tested against null
     */
    Outline visitedMark = null;
    Outline keepMark = null;

    /**
     * Constructor
     */
    Wall()
    {
        super();


        thickness = 120;
    }

    /**
     * Copy constructor
     *
     * @param src
     */
    Wall(Wall  src)
    {
        super(src);


        // Only thickness is copied beyond Edge; openings, labels and parts start empty, and
        // height, lengthSet and orientation take their defaults.
        thickness = src.thickness;
    }

    /**
     * Constructor
     *
     * @param ptStart
     * @param ptEnd
     */
    Wall(Vector3 ptStart, Vector3 ptEnd)
    {
        super(ptStart, ptEnd);


        thickness = 120;
    }

    /**
     * Return a duplicated object
     *
     * @return
     */

    protected Wall copyWall()
    {
        return new Wall(this);
    }

    /**
     * Collects the points
     *
     * @param   list
     * @param   body
     * @param   editor
     */
    void collectPoints(ArrayList<Vector3> list, boolean body, Editor editor)
    {
// Build the sides if they do not exist yet
        if (parts.size() == 0) {
            // rebuildSides always adds at least the whole-wall side, so parts is non-empty
            // afterwards.
            rebuildSides(editor);
        }


        // The result is start, then with body the end of every side but the last, then end; e.g.
        // three sides give four points.
        list.add(new Vector3(start));


        if (body) {
            for (int i = 0; i < parts.size() - 1; i++) {
                Handle side = parts.get(i);


                list.add(new Vector3(side.end));
            }
        }


        list.add(new Vector3(end));
    }

    /**
     * Correction Group
     *
     * @param   group
     */
    void updateJoints(ArrayList<MoveAction> group)
    {
        // Builds one record per side, in side order, from the action in group that targets it, or
        // a default record when none does; a side whose state has bit 2 forces its record to mode
        // 2. Ends in mode 2 then lock inward until the first side that can be neither kept nor
        // converted.
        int count = parts.size();
        ArrayList<MoveRecord> records = new ArrayList<MoveRecord>();
// Construct records
        for (int i = 0; i < count; i++) { // Handle
            Handle side = parts.get(i);
            boolean found = false;


                for (int j = 0; j < group.size(); j++) {
                    MoveAction action = group.get(j);
                    if (action.target == side) {
                        MoveRecord record = new MoveRecord(action);
                        if ((side.state & 2) == 2) {
                            record.mode = 2;
                        }


                        records.add(record);


                        found = true;
                        break;
                    }
                }


            if (!found) {
                records.add(new MoveRecord(side));
            }
        }


        if (records.size() == 0) return;


// Mark the ends locked
        MoveRecord firstItem = records.get(0);                                  // Get the first item
        if (firstItem.mode == 2) {
            firstItem.locked = true;
        }
        MoveRecord lastItem = records.get(records.size() - 1);                  // Get the last item
        if (lastItem.mode == 2) {
            lastItem.locked = true;
        }
        // Walks forward from the second record; an opening side whose opening is selected, or a
        // dock side whose pillar is active, becomes a locked mode-2 record, and the walk stops at
        // the first record that is neither.
        if (firstItem.locked) {                                                 // The first item is locked
            for (int i = 1; i < records.size(); i++) {
                MoveRecord item = records.get(i);
                if (item.mode == 2) {
                    item.locked = true;
                } else
                    if ((item.target.kind == 1)
                            && (item.target.opening.selected)) {
                        item.mode = 2;
                        item.target.state = 2;
                        item.locked = true;
                    } else
                        if ((item.target.kind == 2)
                                && (item.target.pillar.active)) {
                            item.mode = 2;
                            item.target.state = 2;
                            item.locked = true;
                        } else {
                            break;
                        }
            }
        }
        // Same walk from the next-to-last record towards the first, so locks spread from both
        // ends.
        if (lastItem.locked) {                         // Walk the records in the reverse direction
            for (int i = records.size() - 2; i >= 0; i--) {                     // For all records
                MoveRecord item = records.get(i);
                if (item.mode == 2) {
                    item.locked = true;
                } else
                    if ((item.target.kind == 1)
                            && (item.target.opening.selected)) {
                        item.mode = 2;
                        item.target.state = 2;
                        item.locked = true;
                    } else
                        if ((item.target.kind == 2)
                                && (item.target.pillar.active)) {
                            item.mode = 2;
                            item.target.state = 2;
                            item.locked = true;
                        } else {
                            break;
                        }
            }
        }


// Make the mode effective and mark the wall
        int selectedCount = 0, hoverCount = 0;
        for (int i = 0; i < records.size(); i++) {                              // For all records
            MoveRecord item = records.get(i);
            // Bits are ORed so earlier state bits stay; bit 4 marks a locked side below.
            item.target.state = item.target.state | item.mode;                 // The mode is assigned to the side
            if (item.mode == 2) {
                hoverCount++;
                if (item.target.opening != null) item.target.opening.selected = true;
                if (item.target.pillar != null) item.target.pillar.active = true;
            } else
                if (item.mode == 1) {
                    selectedCount++;
                }
            if (item.locked) {                                                  // Mark lock as locked
                item.target.state = item.target.state | 4;
                // Locking overwrites mark and group with 1 rather than setting a bit.
                if (item.target.opening != null) item.target.opening.mark = 1;
                if (item.target.pillar != null) item.target.pillar.group = 1;
            }
        }
// Not enough fixed sides: release the selected ones
        if (hoverCount + selectedCount < records.size() + (lengthSet ? 0 : 1)) {
            for (int i = 0; i < records.size(); i++) {
                MoveRecord item = records.get(i);
                if (item.mode == 1) {
                    item.target.state = 0;
                }
            }
        }
    }

    /**
     * Rebuild the sides
     *
     * @param   editor
     */
    void rebuildSides(Editor editor)
    {
// Back up the previous ones
        ArrayList<Handle> oldSides = new ArrayList<Handle>();
        // Old sides are kept so their states can be carried over to the rebuilt ones.
        oldSides.addAll(parts);
// Check whether any side carries a state and the total length is unchanged
        boolean modified = false, same = true;
        double total = 0;
        for (int i = 0; i < parts.size(); i++) {
            total += parts.get(i).length();
            if (parts.get(i).state != 0) {
                modified = true;
            }
        }
        // States are copied by position only when some side had a state and the measured wall
        // length is within 1 of the summed side lengths, e.g. sides 1000, 900 and 1100 against a
        // measure of 3000.4.
        if ((modified) && (Math.abs(editor.measure(this) - total) < 1)) {
            same = true;
        } else {
            same = false;
        }
// Clears the group
        parts.clear();
// First, the calculation of the wall base line
        Line base = new Line();                         // Default base line
        Line inside = new Line();                       // Interior base line
        Line outside = new Line();                      // Exterior base line
        boolean ready = false;
        // Both faces must fit on the outer and inner outlines; otherwise the faces are offset from
        // the axis by half the thickness.
        if (editor.outline != null) {
            if ((fitSide(editor.outline, inside))
                && (fitSide(editor.innerOutline, outside))) {
                ready = true;
            }
        }
        // getTransform gives the perpendicular when editor.outline is leftChain and its
        // negation otherwise.
        Offset3 normal = getTransform(editor.outline);
// If the outlines do not fit, use the default offsets
        if (!ready) {
            base.start.copyFrom(start);
            base.end.copyFrom(end);
// Determine the inner and outer lines
            inside.start.copyFrom(base.start.plus(normal.scaled(thickness / 2.0)));
            inside.end.copyFrom(base.end.plus(normal.scaled(thickness / 2.0)));
            outside.start.copyFrom(base.start.minus(normal.scaled(thickness / 2.0)));
            outside.end.copyFrom(base.end.minus(normal.scaled(thickness / 2.0)));
// Modify the reference line
            base.start.copyFrom(start);
            base.end.copyFrom(end);
        } else {
// Rectify the orientation of the normal line
            Offset3 dire = normal.negated();
// Find the new base line
            base.start.copyFrom(inside.start.plus(dire.scaled(thickness / 2.0)));
            base.end.copyFrom(inside.end.plus(dire.scaled(thickness / 2.0)));
        }
// The whole wall as the first side
        Handle side = new Handle(base.start, base.end, this);
        parts.add(side);
// For each hole
        Vector3 holeStart = new Vector3();
        Vector3 holeEnd = new Vector3();
        for (int i = 0; i < openings.size(); i++) {
            Wire hole = openings.get(i);
            hole.computeEndPoints(hole.getLength(), holeStart, holeEnd);      // Find the extent of the entire hole
            // Heights are dropped so containment against the wall side is tested in plan.
            holeEnd.z = 0; holeStart.z = 0;
            side = new Handle(holeStart, holeEnd, hole, this);                          // Create
            if (!insertSide(parts, base, side)) {
                Log.i("\ufffd\ufffd\ufffd\ufffd!",
                        "\ufffd\ufffd\ufffd\u0174\ufffd\u02b5\ufffd\ufffd\u00fb\ufffd\u0433\u0279\ufffd\ufffd\ufffd\ufffd\ubdf6\u03a7!");
            }
        }
// For each dock zone
        for (int i = 0; i < editor.pillars.size(); i++) {
            DockZone zone = editor.pillars.get(i);
            // Only dock zones whose startWall is this wall split its sides.
            if (zone.startWall == this) {                                     // This belongs to this side
                Vector3 zoneStart = new Vector3();
                Vector3 zoneEnd = new Vector3();
                zone.computeEndpoints(this, zoneStart, zoneEnd);       // Get the starting and ending points of the parallel edge
                side = new Handle(zoneStart, zoneEnd, zone, this);                           // Create
                if (!insertSide(parts, base, side)) {
                    Log.i("\ufffd\ufffd\ufffd\ufffd!",
                            "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b5\ufffd\ufffd\u00fb\ufffd\u0433\u0279\ufffd\ufffd\ufffd\ufffd\ubdf6\u03a7!");
                }
            }
        }
// Set the layout
        layoutSides(base, inside, outside, normal);
// Restore data
        if ((modified) && (same) && (parts.size() == oldSides.size())) {
// Same layout: take the states by position
            for (int i = 0; i < parts.size(); i++) {
                side = parts.get(i);
                Handle oldSide = oldSides.get(i);
                if (side.kind == oldSide.kind) {
                    side.state = oldSide.state;
                }
            }
        } else {
            for (int i = 0; i < parts.size(); i++) {
                boolean restored = false;
                Handle oldSide = null;
                side = parts.get(i);
// Look for the matching previous side
                for (int j = 0; j < oldSides.size(); j++) {                        // Cycle through the previous sides
                    oldSide = oldSides.get(j);
                    // Otherwise each side takes the state of the first old side it duplicates.
                    if (side.isDuplicateOf(oldSide)) {                             // They are the same
                        side.state = oldSide.state;
                        restored = true;
                        break;
                    }
                }
// A restored wall side follows the marks of its neighbours
                if ((restored) && (side.kind == 0)) {
                    boolean mark = false;
                    if (i > 0) {
                        Handle neighbor = parts.get(i - 1);
                        if ((neighbor.kind == 1)
                                && (neighbor.opening.mark & 2) == 2) {
                            side.state = 2; mark = true;
                        }
                        if ((neighbor.kind == 2)
                                && (neighbor.pillar.group & 2) == 2) {
                            side.state = 2; mark = true;
                        }
                    }
                    if ((!mark) && (i < parts.size() - 1)) {
                        Handle neighbor = parts.get(i + 1);
                        if ((neighbor.kind == 1)
                            && ((neighbor.opening.mark & 1) == 1)) {
                            side.state = 2;
                        }
                        if ((neighbor.kind == 2)
                                && ((neighbor.pillar.group & 1) == 1)) {
                            side.state = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes the base lines and lays out the existing sides
     *
     * @param   editor
     */
    void relayoutSides(Editor editor)
    {
        // Same base and face lines as rebuildSides, but the existing sides and their states are
        // kept; only shapes and labels are redone.
        Line base = new Line();
        Line inside = new Line();
        Line outside = new Line();
        boolean ready = editor.outline != null
                && fitSide(editor.outline, inside)
                && fitSide(editor.innerOutline, outside);
        Offset3 normal = getTransform(editor.outline);
        if (!ready) {
            base.start.copyFrom(start);
            base.end.copyFrom(end);
            inside.start.copyFrom(base.start.plus(normal.scaled(thickness / 2.0)));
            inside.end.copyFrom(base.end.plus(normal.scaled(thickness / 2.0)));
            outside.start.copyFrom(base.start.minus(normal.scaled(thickness / 2.0)));
            outside.end.copyFrom(base.end.minus(normal.scaled(thickness / 2.0)));
            base.start.copyFrom(start);
            base.end.copyFrom(end);
        } else {
            Offset3 dire = normal.negated();
            base.start.copyFrom(inside.start.plus(dire.scaled(thickness / 2.0)));
            base.end.copyFrom(inside.end.plus(dire.scaled(thickness / 2.0)));
        }
        layoutSides(base, inside, outside, normal);
    }

    /**
     * Layout surface
     *
     * @param   base
     * @param   inside
     * @param   outside
     * @param   normal
     */
    void layoutSides(Line base, Line inside, Line outside, Offset3 normal)
    {
// Reset the parameters of the base line
        base.start.copyFrom(start);
        base.end.copyFrom(end);
// Traversing
        for (int i = 0; i < parts.size(); i++) {
            Handle side = parts.get(i);
            if (side.kind != 1) {                                        // Non-opening
                ArrayList<Vector3> points = new ArrayList<Vector3>();
                if (parts.size() == 1) {
                    points.add(inside.start);
                    points.add(base.start);
                    points.add(outside.start);
                    points.add(outside.end);
                    points.add(base.end);
                    points.add(inside.end);
                } else if (side == parts.get(0)) {
                    points.add(inside.start);
                    points.add(base.start);
                    points.add(outside.start);
                    points.add(side.end.minus(normal.scaled(thickness / 2.0)));
                    points.add(side.end.plus(normal.scaled(thickness / 2.0)));
                } else if (side == parts.get(parts.size() - 1)) {
                    points.add(inside.end);
                    points.add(base.end);
                    points.add(outside.end);
                    points.add(side.start.minus(normal.scaled(thickness / 2.0)));
                    points.add(side.start.plus(normal.scaled(thickness / 2.0)));
                } else {
                    points.add(side.start.plus(normal.scaled(thickness / 2.0)));
                    points.add(side.start.minus(normal.scaled(thickness / 2.0)));
                    points.add(side.end.minus(normal.scaled(thickness / 2.0)));
                    points.add(side.end.plus(normal.scaled(thickness / 2.0)));
                }
                side.icon = new ArcPolyline(points);
                side.icon.setClosed(true);
            }
// Locate the label
            Vector3 pos1 = side.start.plus(normal.scaled(thickness / 2.0));
            Vector3 pos2 = side.end.plus(normal.scaled(thickness / 2.0));
            side.label = new DimensionAnnotation(pos1, pos2, normal.negated());
        }
    }

    /**
     * Inserts a side segment
     *
     * @param   list
     * @param   aux
     * @param   side
     * @return
     */
    private boolean insertSide(ArrayList<Handle> list, Line aux, Handle side)
    {
        // Only plain wall sides are split; the first one that contains the new side is used.
        for (int i = 0; i < list.size(); i++) {                     // Traverse parent
            Handle parent = list.get(i);
            if (parent.kind == 0) {                            // Parent is wall
                ArrayList<Handle> pieces = new ArrayList<Handle>();
                if (splitSide(parent, side, pieces)) {
                    // Openings of type 8 are placed according to which end of the wall their
                    // attachment point lies nearer; without one on this wall they go in like any
                    // other opening.
                    Vector3 anchor = side.kind == 1 && side.opening.type == 8
                            ? side.opening.route.findAttachPoint(this) : null;
                    if (anchor != null) {
                        if (anchor.distanceTo(start) < anchor.distanceTo(end)) {
                            list.remove(i);
                            list.add(i, pieces.get(0));
                            list.add(i + 1, pieces.get(1));
                        } else {
                            list.add(i + 1, pieces.get(0));
                        }
                    } else {
                        // splitSide cut parent to end at side.start, so putting the side and then
                        // the remainder right after parent keeps the list ordered from start to
                        // end.
                        list.add(i + 1, pieces.get(0));
                        i += 2;
                        list.add(i, pieces.get(1));
                    }
                    return true;
                }
            }
        }
        // False when no wall side contains the new side; the callers only log it.
        return false;
    }

    /**
     * Splits a wall side at the given side
     *
     * @param   parent
     * @param   side
     * @param   pieces   receives the inserted side and the remaining wall side
     * @return  false if the side does not lie on the wall side
     */
    public boolean splitSide(Handle parent, Handle side, ArrayList<Handle> pieces)
    {
        // Containment uses a tolerance of 2.0; foot is only scratch output.
        Vector3 foot = new Vector3();
        boolean startInside = parent.projectPoint(side.start, foot, 2.0);
        boolean endInside = parent.projectPoint(side.end, foot, 2.0);
        Vector3 parentEnd = new Vector3(parent.end);
        // Both ends on parent: parent ends at side.start and the remainder runs from side.end to
        // the old parent end.
        if (startInside && endInside) {
            parent.end.copyFrom(side.start);
            pieces.add(side);
            pieces.add(new Handle(side.end, parentEnd, this));
        } else if (startInside && !endInside) {
            parent.end.copyFrom(side.start);
            side.end.copyFrom(parentEnd);
            pieces.add(side);
            pieces.add(new Handle(parentEnd, parentEnd, this));
        } else {
            // Neither end on parent gives false before anything is changed; parent is only altered
            // when true is returned.
            if (startInside || !endInside) {
                return false;
            }
            // Only the end on parent: parent collapses to zero length at its start and side is
            // extended back to it.
            parent.end.copyFrom(parent.start);
            side.start.copyFrom(parent.start);
            pieces.add(side);
            pieces.add(new Handle(side.end, parentEnd, this));
        }
        return true;
    }

    /**
     * Sets the state of a side and updates the marks of its neighbours
     *
     * @param   side
     * @param   state
     */
    public void setSideState(Handle side, int state)
    {
        // Neighbours are marked by position in parts: an opening just before the side gets mark
        // bit 2 and one just after gets bit 1, and state 0 clears that bit; docks use pillar.group
        // the same way.
        int index = this.parts.indexOf(side);
        side.state = state;
        if (index > 0) {
            int previousIndex = index - 1;
            Handle previous = this.parts.get(previousIndex);
            if (previous.kind == 1) {
                if (state == 0) {
                    // Masking with 0xfd clears bit 2 and also every bit above the low byte.
                    previous.opening.mark &= 0xfd;
                } else {
                    previous.opening.mark |= 2;
                }
                if (previous.opening.type == 8) {
                    Route attachment = previous.opening.route;
                    Vector3 point = attachment.pointAt(previous.opening.anchor);
                    // For type 8 openings the attachment flag records which of its points the
                    // anchor is; these flags are only ever set here, never cleared.
                    if (attachment.points.indexOf(point) == 0) {
                        attachment.sideFlags |= 1;
                    } else {
                        attachment.sideFlags |= 2;
                    }
                } else if (previousIndex > 0 && state == 1 && this.parts.get(index - 2).state == 2) {
                    previous.opening.selected = true;
                }
            } else if (previous.kind == 2) {
                if (state == 0) {
                    previous.pillar.group &= 0xfd;
                } else {
                    previous.pillar.group |= 2;
                }
            }
        }
        if (index < this.parts.size() - 1) {
            Handle next = this.parts.get(index + 1);
            if (next.kind == 1) {
                if (state == 0) {
                    next.opening.mark &= 0xfe;
                } else {
                    next.opening.mark |= 1;
                }
                if (next.opening.type == 8) {
                    Route attachment = next.opening.route;
                    Vector3 point = attachment.pointAt(next.opening.anchor);
                    if (attachment.points.indexOf(point) == 0) {
                        attachment.sideFlags |= 1;
                    } else {
                        attachment.sideFlags |= 2;
                    }
                } else {
                    int afterNext = index + 2;
                    if (afterNext < this.parts.size() && state == 1 && this.parts.get(afterNext).state == 2) {
                        next.opening.selected = true;
                    }
                }
            } else if (next.kind == 2) {
                if (state == 0) {
                    next.pillar.group &= 0xfe;
                } else {
                    next.pillar.group |= 1;
                }
            }
        }
    }

    /**
     * Intersects the faces of two walls on the side of the given outline
     *
     * @param   other
     * @param   outline
     * @param   reference
     * @param   result
     * @return  false if a wall does not border the outline or the faces do not meet
     */
    public boolean intersectAt(Wall other, Outline outline, Vector3 reference, Vector3 result)
    {
        boolean front;
        // front tells which face borders outline; false if either wall is not on it.
        if (leftChain == outline) {
            front = true;
        } else {
            if (rightChain != outline) {
                return false;
            }
            front = false;
        }
        boolean otherFront;
        if (other.leftChain == outline) {
            otherFront = true;
        } else {
            if (other.rightChain != outline) {
                return false;
            }
            otherFront = false;
        }
        return intersectSides(other, reference, result, front, otherFront);
    }

    /**
     * Intersects one face of this wall with one face of another wall
     *
     * @param   other
     * @param   reference
     * @param   result
     * @param   front
     * @param   otherFront
     * @return
     */
    public boolean intersectSides(Wall other, Vector3 reference, Vector3 result, boolean front, boolean otherFront)
    {
        Vector3 lineStart = new Vector3();
        Vector3 lineEnd = new Vector3();
        Vector3 otherStart = new Vector3();
        Vector3 otherEnd = new Vector3();
        getOffsetLine(front, lineStart, lineEnd);
        Line line = new Line(lineStart, lineEnd);
        other.getOffsetLine(otherFront, otherStart, otherEnd);
        Line otherLine = new Line(otherStart, otherEnd);
        int[] count = new int[1];
        Vector3 second = new Vector3();
        // When the faces already share an endpoint within 1e-6, that point is used directly; this
        // also gives a result for faces lying on one line, which have no single crossing point.
        if (!(lineStart.distanceTo(otherStart) < 1e-06) && !(lineStart.distanceTo(otherEnd) < 1e-06)) {
            if (!(lineEnd.distanceTo(otherStart) < 1e-06) && !(lineEnd.distanceTo(otherEnd) < 1e-06)) {
                return line.intersect(otherLine, result, second, count, 3);
            }
            result.copyFrom(lineEnd);
            return true;
        }
        result.copyFrom(lineStart);
        return true;
    }

    /**
     * Computes a face of the wall, offset by half the thickness
     *
     * @param   positive    side of the normal
     * @param   from
     * @param   to
     */
    public void getOffsetLine(boolean positive, Vector3 from, Vector3 to)
    {
        // positive takes the perpendicular of the unit direction, otherwise its negation; e.g.
        // thickness 120 offsets both ends by 60.
        Offset3 direction = getDirection();
        direction = direction.normalized();
        Offset3 normal = direction.perpendicular();
        if (!positive) {
            normal.x = -normal.x;
            normal.y = -normal.y;
            normal.z = -normal.z;
        }
        double half = thickness * 0.5;
        from.set(start.x + normal.x * half, start.y + normal.y * half, start.z + normal.z * half);
        to.set(end.x + normal.x * half, end.y + normal.y * half, end.z + normal.z * half);
    }

    /**
     * Sets the length of the wall by moving its end
     *
     * @param   length
     */
    public void setLength(double length)
    {
        end.copyFrom(start.plus(getDirection().scaled(length)));
        // lengthSet lowers the threshold in updateJoints by one.
        lengthSet = true;
    }

    /**
     * Returns the normal pointing to the given outline's side
     *
     * @param   outline
     * @return
     */
    public Offset3 getTransform(Outline outline)
    {
        // The perpendicular faces leftChain's side; any other outline, null included, gets it
        // negated.
        Offset3 normal = getDirection();
        normal.copyFrom(normal.perpendicular());
        if (leftChain == outline) {
            return normal;
        }
        return normal.negated();
    }

    /**
     * Sorts the openings by their distance from the start
     */
    public void sortOpenings()
    {
        // Openings are ordered by plan distance of their position from start; distances within
        // 1e-6 tie, and Collections.sort keeps tied openings in their existing order.
        if (openings.size() > 1) {
            Collections.sort(openings, new Comparator<Wire>() {
                @Override
                public int compare(Wire first, Wire second) {
                    Vector3 firstPoint = new Vector3(first.anchor);
                    Vector3 secondPoint = new Vector3(second.anchor);
                    secondPoint.z = 0.0;
                    firstPoint.z = 0.0;
                    double firstDistance = firstPoint.distanceXY(Wall.this.start);
                    double secondDistance = secondPoint.distanceXY(Wall.this.start);
                    if (firstDistance < secondDistance - 1e-06) {
                        return -1;
                    }
                    if (firstDistance > secondDistance + 1e-06) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Sorts the connectors by the distance of their ends on this wall from the start
     *
     * @param   list
     */
    public void sortConnectors(ArrayList<Girder> list)
    {
        Collections.sort(list, new Comparator<Girder>() {
            @Override
            public int compare(Girder first, Girder second) {
                // Each connector is ordered by its end lying on this wall: start when startEdge is
                // this, otherwise end.
                Vector3 firstPoint = new Vector3(first.startEdge == Wall.this ? first.start : first.end);
                Vector3 secondPoint = new Vector3(second.startEdge == Wall.this ? second.start : second.end);
                secondPoint.z = 0.0;
                firstPoint.z = 0.0;
                double firstDistance = firstPoint.distanceXY(Wall.this.start);
                double secondDistance = secondPoint.distanceXY(Wall.this.start);
                if (firstDistance < secondDistance - 1e-06) {
                    return -1;
                }
                if (firstDistance > secondDistance + 1e-06) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Returns the joint at the other end of the wall
     *
     * @param   joint
     * @return  null if the joint is not an end of this wall
     */
    public Vertex getOtherJoint(Vertex joint)
    {
        if (startJoint == joint) {
            return endJoint;
        }
        if (endJoint == joint) {
            return startJoint;
        }
        return null;
    }

    /**
     * Updates and returns the orientation
     *
     * @return
     */
    public int getOrientation()
    {
        // One axis must exceed four times the other: dx 500, dy 100 gives 1, but dx 300, dy 100
        // keeps the previous value, which is 0 until first set.
        if (Math.abs(start.x - end.x) > Math.abs(start.y - end.y) * 4.0) {
            orientation = 1;
        } else if (Math.abs(start.y - end.y) > Math.abs(start.x - end.x) * 4.0) {
            orientation = 2;
        }
        return orientation;
    }

    /**
     * Fits the face of this wall on the outline between its neighbours
     *
     * @param   outline
     * @param   result
     * @return  false if this wall is not on the outline or the faces do not meet
     */
    boolean fitSide(Outline outline, Line result)
    {
        // Every outline edge is cast to Wall, so the outline must hold only walls. Neighbours wrap
        // around, so the first edge's previous is the last.
        int size = outline.edges.size();
        for (int i = 0; i < size; i++) {
            Wall wall = (Wall) outline.edges.get(i);
            if (wall != this) {
                continue;
            }
            Vector3 from = new Vector3();
            Vector3 to = new Vector3();
            int nextIndex = i + 1;
            Wall next = (Wall) outline.edges.get(nextIndex == size ? 0 : nextIndex);
            int previousIndex = i - 1;
            Wall previous = (Wall) outline.edges.get(previousIndex == -1 ? size - 1 : previousIndex);
            // The end within 1.0 of the next wall is met by it: if the start is not, the next wall
            // gives to and the previous gives from; otherwise the reverse. result always runs in
            // this wall's start-to-end order.
            if (!(wall.start.distanceTo(next.start) < 1.0) && !(wall.start.distanceTo(next.end) < 1.0)) {
                if (!wall.intersectAt(next, outline, wall.end, to)) {
                    return false;
                }
                // The asserts only run with assertions enabled.
                assert wall.start.distanceTo(previous.start) < 1.0 || wall.start.distanceTo(previous.end) < 1.0;
                if (!wall.intersectAt(previous, outline, wall.start, from)) {
                    return false;
                }
            } else {
                if (!wall.intersectAt(next, outline, wall.start, from)) {
                    return false;
                }
                assert wall.end.distanceTo(previous.start) < 1.0 || wall.end.distanceTo(previous.end) < 1.0;
                if (!wall.intersectAt(previous, outline, wall.end, to)) {
                    return false;
                }
            }
            result.setSegment(from, to);
            return true;
        }
        // False when this wall is not an edge of the outline.
        return false;
    }

    /**
     * Moves the dock zones and connectors attached to this wall back onto it
     *
     * @param   editor
     * @param   fromStart
     */
    public void realignAttachments(Editor editor, boolean fromStart)
    {
        // Dock zones of this wall are projected onto the axis, clamped, and set half the thickness
        // plus half their depth out along the normal; their items move by the same plan offset.
        Offset3 direction = getDirection();
        for (int i = 0; i < editor.pillars.size(); i++) {
            DockZone zone = editor.pillars.get(i);
            if (zone.startWall == this) {
                Vector3 foot = new Vector3();
                Geometry.projectOntoLine(zone.center, start, end, foot);
                clampToWall(fromStart, direction, foot);
                Offset3 normal = getTransform(editor.outline);
                Vector3 previous = new Vector3(zone.center);
                zone.center.copyFrom(foot.plus(normal.scaled(thickness / 2.0 + zone.height / 2.0)));
                zone.buildOutline();
                Offset3 offset = zone.center.differenceTo(previous);
                offset.z = 0.0;
                for (int j = 0; j < zone.markers.size(); j++) {
                    zone.markers.get(j).origin.addOffset(offset);
                }
            }
        }
        for (int i = 0; i < editor.girders.size(); i++) {
            Girder connector = editor.girders.get(i);
            Vector3 foot = new Vector3();
            if (connector.startEdge == this) {
                Geometry.projectOntoLine(connector.start, start, end, foot);
                clampToWall(fromStart, direction, foot);
                Offset3 offset = foot.differenceTo(connector.start);
                Offset3 shift = new Offset3(0.0, 0.0, 0.0);
                Offset3 axis = connector.getDirection();
                // The connector's other end moves only across its own axis when that axis is
                // within 0.99 of x or y, so an axis-aligned connector stays aligned; otherwise
                // that end stays put.
                if (Math.abs(axis.x) > 0.99) {
                    shift.y = offset.y;
                } else if (Math.abs(axis.y) > 0.99) {
                    shift.x = offset.x;
                }
                connector.end.addOffset(shift);
                connector.start.copyFrom(foot);
                offset.z = 0.0;
                for (int j = 0; j < connector.infos.size(); j++) {
                    connector.infos.get(j).origin.addOffset(offset);
                }
            } else if (connector.endEdge == this) {
                Geometry.projectOntoLine(connector.end, start, end, foot);
                clampToWall(fromStart, direction, foot);
                Offset3 offset = foot.differenceTo(connector.end);
                Offset3 shift = new Offset3(0.0, 0.0, 0.0);
                Offset3 axis = connector.getDirection();
                if (Math.abs(axis.x) > 0.99) {
                    shift.y = offset.y;
                } else if (Math.abs(axis.y) > 0.99) {
                    shift.x = offset.x;
                }
                connector.start.addOffset(shift);
                connector.end.copyFrom(foot);
                offset.z = 0.0;
                for (int j = 0; j < connector.infos.size(); j++) {
                    connector.infos.get(j).origin.addOffset(offset);
                }
            }
        }
    }

    /**
     * Keeps a point within the wall, measured from the start or the end
     *
     * @param   fromStart
     * @param   direction
     * @param   point
     */
    private void clampToWall(boolean fromStart, Offset3 direction, Vector3 point)
    {
        // Distance is measured from the chosen end and is unsigned; past the far end the point is
        // put 1.0 inside it, e.g. length 3000 and distance 3200 give 2999.
        double length = start.distanceTo(end);
        if (fromStart) {
            double distance = point.distanceTo(start);
            double clamped = distance > length ? length - 1.0 : distance;
            point.copyFrom(start.plus(direction.scaled(clamped)));
        } else {
            double distance = point.distanceTo(end);
            double clamped = distance > length ? length - 1.0 : distance;
            point.copyFrom(end.minus(direction.scaled(clamped)));
        }
    }

    /**
     * Finds a free wall side long enough for the given movement
     *
     * @param   delta
     * @param   fromEnd search from the last side
     * @return
     */
    Handle findMovableSide(Offset3 delta, boolean fromEnd)
    {
        // Only plain wall sides with state 0 or 1 qualify; null when none is at least as long as
        // delta.
        if (fromEnd) {
            for (int i = parts.size() - 1; i >= 0; i--) {
                Handle side = parts.get(i);
                if (side.kind == 0 && side.state <= 1 && side.length() >= delta.length()) {
                    return side;
                }
            }
        } else {
            for (int i = 0; i < parts.size(); i++) {
                Handle side = parts.get(i);
                if (side.kind == 0 && side.state <= 1 && side.length() >= delta.length()) {
                    return side;
                }
            }
        }
        return null;
    }

    /**
     * Stretches the wall and moves what is attached to it
     *
     * @param   delta
     * @param   atEnd
     */
    void stretch(Offset3 delta, boolean atEnd)
    {
        Offset3 direction;
        if (atEnd) {
            direction = end.differenceTo(start).plus(delta);
        } else {
            direction = end.differenceTo(start).minus(delta);
        }
        direction = direction.normalized();
        double deviation = direction.minus(getDirection()).length();
        boolean handled = true;
        boolean aligned = deviation < 0.001;
        Offset3 axis = getDirection();
        Handle side;
        // A free wall side long enough for delta, searched from the moving end, absorbs the
        // change: sides beyond it move with mode 3 and it is stretched with mode 2 at its end or
        // mode 1 at its start.
        if (aligned && (side = findMovableSide(delta, atEnd)) != null) {
            ArrayList<MoveAction> actions = new ArrayList<MoveAction>();
            int index = parts.indexOf(side);
            if (atEnd) {
                for (int i = parts.size() - 1; i > index; i--) {
                    actions.add(new MoveAction(parts.get(i), 3, delta, 0));
                }
                actions.add(new MoveAction(side, 2, delta, 0));
            } else {
                for (int i = 0; i < index; i++) {
                    actions.add(new MoveAction(parts.get(i), 3, delta, 0));
                }
                actions.add(new MoveAction(side, 1, delta, 0));
            }
            for (int i = 0; i < actions.size(); i++) {
                actions.get(i).apply();
            }
        } else {
            handled = false;
        }
        if (!handled) {
// Keep the openings within the wall
            for (int i = 0; i < openings.size(); i++) {
                Wire opening = openings.get(i);
                // Openings of type 8 with an attachment are not moved here.
                if (opening.type != 8 || opening.route == null) {
                    Vector3 point = new Vector3(opening.anchor);
                    point.z = 0.0;
                    double length = start.distanceTo(end);
                    // Distance is kept from the fixed end; a position past the far end or too
                    // close to the fixed end is pulled back so the opening keeps 60 clear of the
                    // end, e.g. length 3000, width 900 and distance 2700 give 3000 - 510 = 2490.
                    if (atEnd) {
                        double distance = point.distanceTo(start);
                        if (opening.length / 2.0 + distance > length) {
                            distance = length - (opening.length / 2.0 + 60.0);
                        } else if (distance < opening.length / 2.0) {
                            distance = opening.length / 2.0 + 60.0;
                        }
                        point.copyFrom(start.plus(axis.scaled(distance)));
                    } else {
                        double distance = point.distanceTo(end);
                        if (opening.length / 2.0 + distance > length) {
                            distance = length - (opening.length / 2.0 + 60.0);
                        } else if (distance < opening.length / 2.0) {
                            distance = opening.length / 2.0 + 60.0;
                        }
                        point.copyFrom(end.minus(axis.scaled(distance)));
                    }
                    // Only the plan position changes; height is kept, and the opening's items move
                    // by the same offset.
                    double z = opening.anchor.z;
                    Offset3 offset = point.differenceTo(opening.anchor);
                    opening.anchor.copyFrom(point);
                    opening.anchor.z = z;
                    offset.z = 0.0;
                    for (int j = 0; j < opening.labels.size(); j++) {
                        opening.labels.get(j).origin.addOffset(offset);
                    }
                }
            }
        }
        // Labels are projected back onto the wall and clamped in every case, and a label's joint
        // follows its anchor.
        for (int i = 0; i < this.labels.size(); i++) {
            Annotation label = this.labels.get(i);
            Vector3 foot = new Vector3();
            Geometry.projectOntoLine(label.origin, start, end, foot);
            clampToWall(atEnd, axis, foot);
            label.origin.copyFrom(foot);
            if (label.joint != null) {
                label.joint.position.copyFrom(foot);
            }
        }
    }

    /**
     * Adds a label
     *
     * @param   text
     * @param   type
     * @param   anchor
     * @return
     */
    public Annotation addLabel(String text, int type, Vector3 anchor)
    {
        Annotation label = new Annotation(type, text, anchor);
        this.labels.add(label);
        return label;
    }

    /**
     * Removes the label of a joint
     *
     * @param   joint
     * @return  true if a label was removed
     */
    public boolean removeLabel(Vertex joint)
    {
        // Only the first label of the joint is removed.
        Annotation label = findLabel(joint);
        if (label != null) {
            labels.remove(label);
            return true;
        }
        return false;
    }

    /**
     * Finds the label of a joint
     *
     * @param   joint
     * @return
     */
    public Annotation findLabel(Vertex joint)
    {
        for (int i = 0; i < this.labels.size(); i++) {
            Annotation label = this.labels.get(i);
            if (label.joint == joint) {
                return label;
            }
        }
        return null;
    }

    /**
     * Finds an opening lying on the line
     *
     * @param   line
     * @return
     */
    public Wire findOpening(Line line)
    {
        for (int i = 0; i < openings.size(); i++) {
            Wire opening = openings.get(i);
            Vector3 point = new Vector3(opening.anchor);
            Vector3 foot = new Vector3();
            point.z = 0.0;
            if (line.projectPoint(point, foot, 10.0)) {
                return opening;
            }
        }
        return null;
    }

    /**
     * Finds a dock zone of this wall lying on the line
     *
     * @param   line
     * @param   zones
     * @return
     */
    public DockZone findDockZone(Line line, ArrayList<DockZone> zones)
    {
        for (int i = 0; i < zones.size(); i++) {
            DockZone zone = zones.get(i);
            if (zone.startWall == this) {
                Vector3 point = new Vector3(zone.center);
                Vector3 foot = new Vector3();
                point.z = 0.0;
                if (line.projectPoint(point, foot, 10.0)) {
                    return zone;
                }
            }
        }
        return null;
    }

    /**
     * Collects the sides, building them if needed
     *
     * @param   list
     * @param   editor
     */
    public void collectSides(ArrayList<Handle> list, Editor editor)
    {
        ensureSides(editor);
        list.addAll(parts);
    }

    /**
     * Builds the sides if they do not exist yet
     *
     * @param   editor
     */
    public void ensureSides(Editor editor)
    {
        if (parts.size() == 0) {
            rebuildSides(editor);
        }
    }

    /**
     * Finds the side at a point
     *
     * @param   point
     * @return
     */
    public Handle findSide(Vector3 point)
    {
        // Wall sides win over dock sides, and dock sides over openings; openings and wall sides
        // match within 61, dock sides within 11 of the projected point.
        Handle wallSide = findWallSide(point);
        if (wallSide != null) {
            return wallSide;
        }
        Handle dockSide = findDockSide(point);
        if (dockSide != null) {
            return dockSide;
        }
        return findOpeningSide(point);
    }

    Handle findOpeningSide(Vector3 point)
    {
        for (int i = 0; i < parts.size(); i++) {
            Vector3 foot = new Vector3();
            Handle side = parts.get(i);
            if (side.kind == 1 && side.projectPoint(point, foot, 61.0)) {
                return side;
            }
        }
        return null;
    }

    Handle findDockSide(Vector3 point)
    {
        for (int i = 0; i < parts.size(); i++) {
            Vector3 foot = new Vector3();
            Vector3 projection = new Vector3();
            Handle side = parts.get(i);
            if (side.kind == 2) {
                Geometry.distanceToLine(point, side.start, side.end, projection);
                if (side.projectPoint(projection, foot, 11.0)) {
                    return side;
                }
            }
        }
        return null;
    }

    Handle findWallSide(Vector3 point)
    {
        for (int i = 0; i < parts.size(); i++) {
            Vector3 foot = new Vector3();
            Handle side = parts.get(i);
            if (side.kind == 0 && side.projectPoint(point, foot, 61.0)) {
                return side;
            }
        }
        return null;
    }

    /**
     * Finds the opening bound to an attachment
     *
     * @param   attachment
     * @return
     */
    public Wire findOpeningFor(Route attachment)
    {
        for (int i = 0; i < openings.size(); i++) {
            Wire opening = openings.get(i);
            if (opening.route == attachment) {
                return opening;
            }
        }
        return null;
    }

    /**
     * Clears the marks of all openings
     */
    public void clearOpeningMarks()
    {
        for (int i = 0; i < openings.size(); i++) {
            openings.get(i).mark = 0;
        }
    }

    /**
     * Checks whether any other side is not fixed
     *
     * @param   ignored
     * @return
     */
    public boolean hasUnlockedSide(Handle ignored)
    {
        // A side is fixed only when its state is 2 and, for an opening, its opening is selected,
        // or for a dock, its pillar is active; type 8 openings always count as unlocked.
        for (int i = 0; i < parts.size(); i++) {
            Handle side = parts.get(i);
            if (side != ignored
                    && (side.state != 2 || side.kind == 1 && !side.opening.selected || side.kind == 2 && !side.pillar.active
                            || side.kind == 1 && side.opening.type == 8)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the sides along the outline and returns the one containing the point
     *
     * @param   editor
     * @param   list
     * @param   point
     * @return  the whole side if no part contains the point
     */
    Handle locateSide(Editor editor, ArrayList<Handle> list, Vector3 point)
    {
        // Sides go into list, not parts. A dock zone of another wall within half its width plus
        // 1.0 of the face is laid along this wall by its depth; other zones are laid along their
        // own direction by their width.
        Line base = new Line();
        fitSide(editor.outline, base);
        Handle whole = new Handle(base.start, base.end, this);
        list.add(whole);
        Offset3 normal = getTransform(editor.innerOutline);
        for (int i = 0; i < editor.pillars.size(); i++) {
            DockZone zone = editor.pillars.get(i);
            if (zone.startWall != this) {
                Vector3 foot = new Vector3();
                if (Geometry.distanceToLine(zone.center, base.start, base.end, foot) < zone.width / 2.0 + 1.0) {
                    Offset3 direction = getDirection();
                    Vector3 from = zone.center.minus(direction.scaled(zone.height / 2.0));
                    Vector3 to = zone.center.plus(direction.scaled(zone.height / 2.0));
                    Handle side = new Handle(from, to, zone, this);
                    side.translate(normal.scaled(zone.width / 2.0));
                    insertSide(list, whole, side);
                    continue;
                }
            }
            Vector3 from = zone.center.minus(zone.direction.scaled(zone.width / 2.0));
            Vector3 to = zone.center.plus(zone.direction.scaled(zone.width / 2.0));
            Handle side = new Handle(from, to, zone, this);
            side.translate(normal.scaled(zone.height / 2.0));
            insertSide(list, whole, side);
        }
        // The first side whose parameter lies strictly between 0 and 1 wins; whole is the
        // fallback.
        for (int i = 0; i < list.size(); i++) {
            Handle side = list.get(i);
            double position = Geometry.signedDistanceToLine(point, side.start, side.end);
            if (position > 0.0 && position < 1.0) {
                return side;
            }
        }
        return whole;
    }

    /**
     * Return a duplicated object
     *
     * @return
     */
    @Override
    protected Edge duplicate()
    {
        return copyWall();
    }

    /**
     * Return a duplicated object
     *
     * @return  Duplicated object
     */
    @Override
    protected Object clone()  throws CloneNotSupportedException
    {
        return copyWall();
    }

    /**
     * Return a duplicated object
     *
     * @return
     */
    @Override
    protected Line copy()
    {
        return copyWall();
    }
}
