/*
 * Compiles the walls of an Editor into a RoomHeader. splitRings traces the walls as a planar graph
 * into a main and an auxiliary outline and replaces the editor's wall list with the graph's edges.
 * relinkEdges then reattaches every opening to its nearest wall, and buildModel fills the header
 * from mainRing. buildModel reads mainRing and the wall openings, so it needs splitRings and
 * relinkEdges to have run first. computeHeader chooses a start wall, walks the ring once and
 * encodes each wall as IntPoint drawing commands (x is the opcode, y its value), then traces those
 * commands to get a relative size. finishHeader adds area, counts, bounds and the centre offset.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 将户型编译为房间模型
 */

public class ModelCompiler {
    
    Editor context; // 要编译的户型
    RoomHeader header; // 最终的房间头部
    Outline mainRing; // 户型的主外轮廓
    Outline auxRing; // 户型的辅助外轮廓
    BoundingBox bounds; // 包围盒
    double scale;
    
    Vector3 offset; // 户型包围盒的中心
    String text;
    String tag;
    
    /**
     * 类初始化
     * 
     * @param context 要编译的户型
     */
    
    ModelCompiler(Editor context) {
        // The rings stay null until splitRings succeeds, and offset stays null until finishHeader
        // runs.
        this.offset = null;
        this.mainRing = null;
        this.auxRing = null;
        this.bounds = null;
        this.context = context;
        this.header = new RoomHeader();
    }
    
    /**
     * 拆分户型外轮廓
     * 
     * 将当前户型拆分为正确方向的主外轮廓和辅助外轮廓
     * 
     * @return 是否成功
     */
    
    boolean splitRings() {
        PlanarGraph graph = new PlanarGraph(); // 平面图
        EdgeChain pivot; // 轴
        context.prepareWalls();
        for (int index = 0; index < context.walls.size(); ++index) {
            graph.edges.add(context.walls.get(index));
        }
        graph.setTolerance(120.0);
        pivot = graph.traceFaces();
        // A layout is accepted only when tracing yields a pivot and exactly two faces. The pivot
        // face becomes auxRing and the other face becomes mainRing. Any other result returns false
        // without setting the rings or replacing the wall list.
        if (pivot != null && graph.faces.size() == 2) {
            for (int index = 0; index < graph.faces.size(); ++index) {
                EdgeChain chain = graph.faces.get(index);
                if (chain == pivot) {
                    auxRing = new Outline(chain.edges);
                    auxRing.relinkNeighbors(chain);
                } else {
                    mainRing = new Outline(chain.edges);
                    mainRing.relinkNeighbors(chain);
                }
            }
            // When ensureCounterClockwise reports true, the segment list is reversed so the
            // segments run in the same winding as the collected points.
            mainRing.collectVertices(mainRing.points, 16);
            if (Polygons.ensureCounterClockwise(mainRing.points)) {
                Collections.reverse(mainRing.segments);
            }
            mainRing.orderSegments();
            // The editor's wall list is replaced by the graph's edge list, with each element cast
            // to Wall.
            context.walls.clear();
            for (int index = 0; index < graph.edges.size(); ++index) {
                Wall record = (Wall) graph.edges.get(index);
                context.walls.add(record);
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 将户型中的开口重新关联到最近的墙体
     * 
     * @return 是否成功
     */
    
    boolean relinkEdges() {
        Vector3 ref = new Vector3();
        ArrayList<Wire> saved = new ArrayList<>();
        Wall record;
        Wire link;
        // Wires are copied, then both context.wires and every wall's openings are cleared, so each
        // wire is re-added only through a wall found by findNearestSegment. A wire with no nearest
        // wall is dropped from context.wires.
        saved.addAll(context.wires);
        context.wires.clear();
        for (int index = 0; index < context.walls.size(); ++index) {
            record = context.walls.get(index);
            record.openings.clear();
        }
        for (int index = 0; index < saved.size(); ++index) {
            link = saved.get(index);
            record =
                    DrawingUtil.findNearestSegment(context.walls,
                            link.anchor, ref);
            if (record != null) {
                link.owner = record;
                record.openings.add(link);
                context.wires.add(link);
            }
        }
        // Only walls of mainRing get their openings sorted; this method returns true in every
        // case.
        if (mainRing != null) {
            for (int index = 0; index < mainRing.segments.size(); ++index) {
                record = mainRing.segments.get(index);
                record.sortOpenings();
            }
        }
        return true;
    }
    
    /**
     * 构建最终的房间模型
     * 
     * @return 是否成功
     */
    
    boolean buildModel() {
        // The version is set first. finishHeader runs only when computeHeader succeeds, so a
        // failed build leaves area, counts and offset unset.
        header.version = 6;
        boolean ok = computeHeader();
        if (ok) {finishHeader();}
        return ok;
    }
    
    boolean computeHeader() {
        RoomEntry entry = new RoomEntry();
        // A negative index means no start opening was found, and the build fails.
        int begin = findStartEdge(mainRing, entry);
        if (begin < 0) {return false;}
        int size = mainRing.segments.size();
        double maxlen = 0, len;
        // maxlen is the longest wall with no openings; it stays 0 when every wall has openings.
        for (int index = 0; index < size; ++index) {
            Wall record = mainRing.segments.get(index);
            if (record.openings.size() == 0) {
                len = record.length();
                if (maxlen < len) {maxlen = len;}
            }
        }
        // b counts walls after the start wall up to and including the next wall with openings. For
        // six walls with openings on walls 0, 2 and 4 and start 0, b stops at 2, and c then counts
        // walls 3 and 4, giving 2. Since b + c = 4 < 6, the step scale becomes 2.
        short b = 0;
        for (int index = begin + 1; index < begin + size; ++index) {
            ++b;
            Wall record = mainRing.segments.get(index % size);
            if (record.openings.size() > 0) {break;}
        }
        // If no other wall has openings, b reaches size - 1 and the scale is 0. Likewise, with
        // openings only on walls 0 and 3 of six, b = 3 and c = 3 wrap back to the start, so b + c
        // = 6 and the scale is 0.
        if (b >= size - 1) {
            header.doorWindowStepScale = 0;
        } else {
            short c = 0;
            for (int index = begin + b + 1;
                    index <= begin + size; ++index) {
                ++c;
                Wall wall = mainRing.segments.get(index % size);
                if (wall.openings.size() > 0) {break;}
            }
            if (b + c >= size) {
                header.doorWindowStepScale = 0;
            } else {
                header.doorWindowStepScale = (short)c;
            }
        }
        header.maxIdleLength = (float)maxlen;
        ArrayList<IntPoint> pending = new ArrayList<>();
        Wall startWall = mainRing.segments.get(begin);
        header.startPoint[0] = (float)startWall.start.x;
        header.startPoint[1] = (float)startWall.start.y;
        header.startAngle = (float)startWall.angle(true);
        header.doorWindowStepCount = b;
        // Each wall is visited once from the start wall. The index advances inside the loop, so
        // nextWall is the following wall and wraps to the start wall at the end.
        for (int index = begin; index < begin + size; ) {
            Wall wall = mainRing.segments.get(index % size);
            pending.addAll(collectCommands(wall, 1));
            Wall nextWall = mainRing.segments.get(++index % size);
            Offset3 vector1 = wall.getDirection();
            Offset3 vector2 = nextWall.getDirection();
            double angle = vector1.signedAngleTo(
                vector2, Offset3.UNIT_Z);
            // Angles are stored in hundredths of a degree; for example, π/2 becomes 9000.
            short turn = (short)(angle * 18000 / Math.PI + 0.5);
            // Opcode -3 is the turn that measureCommands applies to its heading. The -4 record,
            // the angle from the next wall back to the reversed current wall, is not read by
            // measureCommands.
            pending.add(new IntPoint(-3, turn));
            angle = vector2.signedAngleTo(vector1.negated(), Offset3.UNIT_Z);
            short delta = (short)(angle * 18000 / Math.PI + 0.5);
            pending.add(new IntPoint(-4, delta));
        }
        BoundingBox box = new BoundingBox();
        // The relative width and height come from the box that the command path sweeps out from
        // the origin.
        measureCommands(pending, box);
        header.buildSegString(pending);
        header.countElements(pending);
        header.relativeWidth = (float)box.getWidth();
        header.relativeHeight = (float)box.getHeight();
        return true;
    }
    
    /**
     * 测量绘图指令的绘图边界
     * 
     * @param commands 要测量的绘图指令
     * @param box 用于扩展的包围盒
     * 
     * @return 是否成功
     */
    
    boolean measureCommands(ArrayList<IntPoint> commands, BoundingBox box) {
        // An empty list leaves the box untouched.
        if (commands.size() == 0) {
            return false; // 没有绘图指令
        }
        Vector3 ref = new Vector3();
        Offset3 direction = new Offset3(1.0, 0.0, 0.0);
        // The path starts at the origin heading along +x, and the origin is always inside the box.
        box.expandTo(ref);
        int command;
        IntPoint step;
        for (int index = 0, count = commands.size();
            index < count; ++index) {
            step = commands.get(index);
            command = step.x;
            // Opcode -1 moves along the current heading by y. Opcodes -2 and -4 fall through every
            // branch and do not affect the box.
            if (command == -1) {
                ref.copyFrom(ref.addOffset(direction.scaled(step.y)));
                box.expandTo(ref);
            } else if (command == -3) {
                // The value converts back from hundredths of a degree; for example, 9000 gives
                // π/2, a left turn of the heading about z.
                double angle = step.y * Math.PI / 18000.0;
                Matrix4 transform = new Matrix4();
                transform.setRotation(angle, Offset3.UNIT_Z);
                direction.transform(transform);
            } else if (command >= 0 && command <= 0x0A) {
                ref.addOffset(direction.scaled(step.y));
                // 跳过开口后面的四条附加指令
                index += 4;
                box.expandTo(ref);
            }
        }
        return true;
    }
    
    /**
     * Sides from collectSides are walked in order, or in reverse when mode is negative. Kind 0
     * becomes a -1 run, kind 1 becomes an opening record plus four detail records, and kind 2 is
     * folded into the adjoining run. A final -2 record holds the wall thickness, truncated.
     */
    ArrayList<IntPoint> collectCommands(Wall wall, int mode) {
        ArrayList<IntPoint> commands = new ArrayList<>();
        ArrayList<Handle> sides = new ArrayList<>();
        wall.collectSides(sides, context);
        if (mode < 0) {
            ArrayList<Handle> buffer = new ArrayList<>();
            buffer.addAll(sides);
            sides.clear();
            for (int index = buffer.size() - 1; index >= 0; --index) {
                sides.add(buffer.get(index));
            }
        }
        for (int index = 0; index < sides.size(); ++index) {
            Handle side = sides.get(index);
            if (side.kind == 0) {
                if (commands.size() > 0) {
                    IntPoint last = commands.get(commands.size() - 1);
                    if (last.x == -1) {
                        // A straight side that follows a run extends that run instead of adding a
                        // record. The int field truncates the sum, so a run of 300 plus a 200.4
                        // side becomes 500.
                        last.y += side.length() + 0.1;
                        continue;
                    }
                }
                // A new run is rounded to the nearest unit; for example, 200.4 becomes 200.
                commands.add(new IntPoint(-1, (int) (side.length() + 0.5)));
            } else if (side.kind == 1) {
                double length, height;
                Wire opening = side.opening;
                // An opening is written as its type and length, then exactly four records: elevation
                // (z), bend radius, height and getLength. measureCommands relies on this
                // count of four.
                commands.add(new IntPoint(opening.type, (int) (opening.length + 0.5)));
                commands.add(new IntPoint(0x15, (int) (opening.anchor.z + 0.5)));
                // The bend record uses bendRadius for type 6 always and for type 8 only when it is
                // positive; otherwise it is 0. Unlike the other records, this value is truncated
                // rather than rounded.
                height = opening.type == 6 ? opening.bendRadius :
                    opening.type == 8 && opening.bendRadius > 0.0 ?
                    opening.bendRadius : 0.0;
                commands.add(new IntPoint(0x16, (int) height));
                commands.add(new IntPoint(0x17, (int) (opening.height + 0.5)));
                length = opening.getLength();
                commands.add(new IntPoint(0x18, (int) (length + 0.5)));
            } else if (side.kind == 2) {
                // A kind 2 side never gets its own opening record. It is added to a preceding run
                // when there is one. Otherwise, if the next side is straight, that side's start
                // shifts along its direction by this length; in every other case a separate -1 run
                // is written.
                IntPoint previous;
                if (commands.size() > 0) {
                    previous = commands.get(commands.size() - 1);
                    if (previous.x == -1) {
                        previous.y += side.length() + 0.5;
                    } else if (sides.size() > index + 1) {
                        Handle next = sides.get(index + 1);
                        if (next.kind == 0) {
                            next.start.addOffset(next.getDirection().scaled(side.length()));
                        } else {
                            commands.add(new IntPoint(-1, (int)(side.length() + 0.5)));
                        }
                    } else {
                        commands.add(new IntPoint(-1, (int)(side.length() + 0.5)));
                    }
                } else if (sides.size() > index + 1) {
                    Handle next = sides.get(index + 1);
                    if (next.kind == 0) {
                        next.start.addOffset(next.getDirection().scaled(side.length()));
                    } else {
                        commands.add(new IntPoint(-1, (int)(side.length() + 0.5)));
                    }
                } else {
                    commands.add(new IntPoint(-1, (int)(side.length() + 0.5)));
                }
            }
        }
        // The -2 terminator closes the wall's commands, so collectCommands and emitNodeCommands
        // always end a wall with it.
        commands.add(new IntPoint(-2, (int)wall.thickness));
        return commands;
    }
    
    /**
     * 填充最终的房间头部信息
     * 
     * 将面积, 角窗数目, 墙段数和尺寸填充到最终的房间头部中
     */
    
    void finishHeader() {
        // The outline's area is computed twice, with the boolean argument false and then true, and
        // the two values go into separate header fields.
        header.area = mainRing.area(false);
        header.relativeArea = mainRing.area(true);
        header.cornerWindowCount = (short)context.cornerWindows.size();
        header.wallCount = (short) mainRing.segments.size();
        Vector3 a = new Vector3();
        Vector3 b = new Vector3();
        // offset is set only here, after the header has been built.
        mainRing.findBounds(a, b);
        // findBounds fills a and b so that b - a gives the width and height; offset is their
        // midpoint.
        header.width = (float)(b.x - a.x);
        header.height = (float)(b.y - a.y);
        offset = Geometry.midpoint(a, b);
    }
    
    /**
     * 查找作为绘图起点的墙段
     * 
     * @param ring 外轮廓
     * @param result 找到的开口和墙段序号
     * @return 墙段序号, 未找到则返回 -1
     */
    
    int findStartEdge(Outline ring, RoomEntry result) {
        // Opening type 8 is left out of every test. The start is the wall of the only
        // standard-type opening, or else of the only non-standard one. Failing that, it is the
        // first type from 1 to 5 that occurs exactly once; for example, with two type 1 and one
        // type 3, type 3 wins. As a last resort it is the first opening whose direction equals its
        // wall's transform, and if none match the result is -1. Walls are scanned in ring order,
        // so the first match wins.
        ArrayList<Wire> wires = new ArrayList<>();
        ring.collectOpenings(wires);
        int primary = 0;
        int secondary = 0;
        Wire opening;
        Wall wall;
        for (int index = 0; index < wires.size(); ++index) {
            opening = wires.get(index);
            if (opening.type != 8) {
                if (opening.isStandardType()) {
                    ++primary;
                } else {
                    ++secondary;
                }
            }
        }
        if (primary == 1) {
            for (int index = 0; index < ring.segments.size(); ++index) {
                wall = ring.segments.get(index);
                for (int loc = 0; loc < wall.openings.size(); ++loc) {
                    opening = wall.openings.get(loc);
                    if (opening.type != 8 && opening.isStandardType()) {
                        result.opening = opening;
                        result.index = index;
                        return index;
                    }
                }
            }
        } else if (secondary == 1) {
            for (int index = 0; index < ring.segments.size(); ++index) {
                wall = ring.segments.get(index);
                for (int loc = 0; loc < wall.openings.size(); ++loc) {
                    opening = wall.openings.get(loc);
                    if (opening.type != 8 && !opening.isStandardType()) {
                        result.opening = opening;
                        result.index = index;
                        return index;
                    }
                }
            }
        } else {
            // Slot 0 is never counted; the array is sized so that types 1 to 5 index it directly.
            int[] typeCount = { 0, 0, 0, 0, 0, 0 };
            for (int index = 0; index < ring.segments.size(); ++index) {
                wall = ring.segments.get(index);
                for (int loc = 0; loc < wall.openings.size(); ++loc) {
                    opening = wall.openings.get(loc);
                    if (opening.type >= 1 && opening.type <= 5) {
                        ++typeCount[opening.type];
                    }
                }
            }
            for (int type = 1; type < 6; ++type) {
                if (typeCount[type] == 1) {
                    for (int loc = 0; loc < ring.segments.size(); ++loc) {
                        wall = ring.segments.get(loc);
                        for (int adjust = 0; adjust < wall.openings.size(); ++adjust) {
                            opening = wall.openings.get(adjust);
                            if (opening.type != 8 && opening.type == type) {
                                result.opening = opening;
                                result.index = loc;
                                return loc;
                            }
                        }
                    }
                }
            }
            for (int index = 0; index < ring.segments.size(); ++index) {
                wall = ring.segments.get(index);
                for (int loc = 0; loc < wall.openings.size(); ++loc) {
                    opening = wall.openings.get(loc);
                    if (opening.type != 8 && opening.direction.isEqualTo(wall.getTransform(ring))) {
                        result.opening = opening;
                        result.index = index;
                        return index;
                    }
                }
            }
        }
        
        return -1;
    }

    int typeCode() {
        // Tags 2, 3 and 10 share code 0x45, and any tag outside 0 to 10 gives 73.
        switch (mainRing.tag) {
            case 0: return 0;
            case 1: return 0x41;
            case 2: return 0x45;
            case 3: return 0x45;
            case 4: return 0x43;
            case 5: return 0x44;
            case 6: return 0x42;
            case 7: return 0x47;
            case 8: return 0x48;
            case 9: return 0x4C;
            case 10: return 0x45;
            default: return 73;
        }
    }
    
    int vertexKind() {
        int size = mainRing.segments.size();
        // The starting code depends on the wall count: 0 for four walls, 1 for six, 7 otherwise.
        // Any corner that is not near a right angle forces 7.
        int code = size == 4 ? 0 : size == 6 ? 1 : 7;
        int count = mainRing.points.size();
        // For count points the loop checks count - 1 corners, and the last one takes point 1 as
        // its third point. With five points the triples are (0,1,2), (1,2,3), (2,3,4) and (3,4,1).
        for (int index = 0; index < count - 1; ++index) {
            if (index < count - 2) {
                if (!Polygons.isNearRightAngle(
                    mainRing.points.get(index),
                    mainRing.points.get((index + 1) % count),
                    mainRing.points.get((index + 2) % count)))
                {
                    code = 7;
                }
            } else if (!Polygons.isNearRightAngle(
                    mainRing.points.get(index),
                    mainRing.points.get((index + 1) % count),
                    mainRing.points.get(1))) {
                code = 7;
            }
        }
        return code;
    }
    
    /**
     * The id is narrowed to a short when stored as the header type.
     */
    void setClassId(int id) {header.type = (short) id;}
    
    /**
     * 按给定方向生成墙段及其开口的绘图指令
     */
    
    void emitNodeCommands(Wall side, ArrayList<IntPoint> commands, int dir) {
        // A wall without openings becomes one truncated run plus a -2 record with value 0; unlike
        // collectCommands, no thickness is written.
        if (side.openings.size() == 0) {
            commands.add(new IntPoint(-1, (int) side.length()));
            commands.add(new IntPoint(-2, 0));
            return;
        }
        Vector3 start = new Vector3(side.start);
        Vector3 end = new Vector3(side.end);
        Offset3 vector = side.getDirection();
        ArrayList<Wire> torender = new ArrayList<>();
        torender.addAll(side.openings);
        // A dir of -1 walks the wall from end to start and reverses the opening order to match, so
        // the runs still go from the cursor forward.
        if (dir == -1) {
            start = new Vector3(side.end);
            end = new Vector3(side.start);
            vector = vector.negated();
            if (torender.size() > 1) {
                Collections.reverse(torender);
            }
        }
        for (int index = 0; index < torender.size(); ++index) {
            Wire opening = torender.get(index);
            Vector3 anchor = new Vector3(opening.anchor.x, opening.anchor.y, 0.0);
            // Each opening's near edge is its anchor, projected to the xy plane, minus half its
            // length along the walking direction. For a wall from (0,0) to (1000,0) with an
            // opening at x = 400 of length 200, the edge is at 300. That gives a run of 300 and an
            // opening of 200, the cursor moves to 500, and a final run of 500 follows.
            anchor.copyFrom(anchor.minus(vector.scaled(opening.length / 2.0)));
            double distance = start.distanceTo(anchor);
            commands.add(new IntPoint(-1, (int)distance));
            // Only type and truncated length are written, without the four detail records that
            // collectCommands adds.
            commands.add(new IntPoint(opening.type, (int)opening.length));
            start.copyFrom(start.plus(vector.scaled(distance + opening.length)));
        }
        commands.add(new IntPoint(-1, (int)start.distanceTo(end)));
        commands.add(new IntPoint(-2, 0));
    }
}
