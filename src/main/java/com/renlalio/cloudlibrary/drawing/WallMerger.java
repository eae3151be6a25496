/*
 * Cleans up a list of wall segments and hands the result back through mergeWalls. The constructors
 * copy the caller's list, but the Wall objects are shared, so their ends and marks change in
 * place. mergeWalls links wall ends to temporary joints, merges and straightens joints (buildGraph
 * with linkWalls, adjustJoints and mergeJoints), and drops short walls. It then folds parallel
 * overlapping walls into one through mergeOverlap, relinks the survivors, splits crossing walls
 * with PlanarGraph and drops the short pieces. Walls are flagged with the static marker object,
 * where null in visitedMark or keepMark means not visited or not kept. alignWalls is a separate
 * static step that moves joints already attached to walls so that near-vertical and
 * near-horizontal walls line up.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

// 墙段合并工具.
public class WallMerger {
    /**
     * Only compared against null, never read; being static, it is shared by every merger.
     */
    static Outline marker = new Outline();

    ArrayList<Wall> walls = new ArrayList<>();

    // 洞口.
    ArrayList<Wire> doors = new ArrayList<>();

    // 墙垛.
    ArrayList<DockZone> pillars = new ArrayList<>();

    /**
     * Replaced by both constructors; it is the joint merge distance, the minimum wall length, the
     * closeness limit for overlapping walls and the reach of mergeJoints.
     */
    double tolerance = 200.0;

    WallMerger(ArrayList<Wall> elements, double distTolerance) {
        walls.addAll(elements);
        tolerance = distTolerance;
    }

    WallMerger(ArrayList<Wall> iwalls, ArrayList<Wire> openings,
               ArrayList<DockZone> columns, double distTolerance) {
        walls.addAll(iwalls);
        doors.addAll(openings);
        pillars.addAll(columns);
        tolerance = distTolerance;
    }

    // 将输入的墙段集, 合并重叠共线的墙段.
    public void mergeWalls(ArrayList<Wall> results) {
        // 建立墙段与连接点的关系, 并调整连接点.
        buildGraph(true);

        // 剔除重叠共线墙段.
        for (int i = 0; i < walls.size(); i++) {
            Wall wall = walls.get(i);

            // Walls already absorbed by an earlier mergeOverlap call carry visitedMark and are
            // skipped.
            if (wall.visitedMark == null) {
                // 标识已被处理过.
                wall.visitedMark = marker;

                // 过短的墙段不保留.
                if (wall.length() < tolerance)
                    wall.keepMark = null;
                else {
                    wall.keepMark = marker;

                    // 查找在墙中或共线的墙段, 找到后递归合并.
                    if (wall.mergeable)
                        mergeOverlap(wall, i);
                    else
                        wall.keepMark = marker;
                }
            }
        }

        // 去除未保留的墙段.
        for (int i = 0; i < walls.size(); i++) {
            Wall wall = walls.get(i);
            if (wall.keepMark == null) {
                walls.remove(i);
                // Stepping back after remove keeps the next wall from being skipped.
                i--;
            }

            // Joints and marks are cleared so the second buildGraph starts from fresh links.
            wall.endJoint = null;
            wall.startJoint = null;
            wall.keepMark = null;
            wall.visitedMark = null;
        }

        // 再次连接墙段, 端点对齐到连接点.
        buildGraph(false);

        // 用平面图整理墙段.
        PlanarGraph planarGraph = new PlanarGraph();
        // The planar graph uses its own tolerance of 70, independent of the merge tolerance.
        planarGraph.setTolerance(70.0);
        for (int i = 0; i < walls.size(); i++)
            planarGraph.edges.add(walls.get(i));

        // 打散相交的线段.
        planarGraph.splitIntersectingEdges();

        walls.clear();

        // 可能经过打散后, 有些墙段很小, 要去除.
        double minWallLen = tolerance * 0.9;
        for (int i = 0; i < planarGraph.edges.size(); i++) {
            Wall wall = (Wall) planarGraph.edges.get(i);
            if (wall.length() >= minWallLen)
                walls.add(wall);
        }

        results.addAll(walls);
    }

    // 在墙内且共线的墙段进行合并, 需要比较一下墙起点和终点.
    private void mergeOverlap(Wall wall, int startpos) {
        // 起点和终点在共用直线上的投影坐标.
        double projWallStart = Geometry.signedDistanceToLine(
                wall.start, wall.start, wall.end);
        double projWallEnd = Geometry.signedDistanceToLine(
                wall.end, wall.start, wall.end);
        double wallMin = Math.min(projWallStart, projWallEnd);
        // The wall's own span on its line, as wallMin to wallMax, is compared below with each
        // candidate's span.
        double wallMax = Math.max(projWallEnd, projWallStart);
        double wallAngle = wall.angle(true);

        for (int i = startpos + 1; i < walls.size(); i++) {
            Wall candidate = walls.get(i);

            // 只比较未处理过且可合并的墙段.
            if (candidate.visitedMark != null || !candidate.mergeable)
                continue;

            // 角度若近似0度或180度.
            double angle = candidate.angle(true) - wallAngle;
            // The angle difference is accepted within 0.1 of 0, π or 2π, so walls running either
            // way along the same line pass; a difference of 3.1 is about 0.04 from π.
            if (Math.abs(angle) < 0.1 ||
                    Math.abs(Math.abs(angle) - Math.PI) < 0.1 ||
                    Math.abs(Math.abs(angle) - 2 * Math.PI) < 0.1) {
                // 起点和终点都要靠近当前墙.
                // 至少有一个点没有接触, 就没有计算的必要.
                if (!Geometry.isCloseToSegment(candidate.start, wall.start, wall.end, tolerance) ||
                        !Geometry.isCloseToSegment(candidate.end, wall.start, wall.end, tolerance))
                    continue;

                // 起点和终点在共用直线上的投影坐标
                double projStart = Geometry.signedDistanceToLine(
                        candidate.start, wall.start, wall.end);
                double projEnd = Geometry.signedDistanceToLine(
                        candidate.end, wall.start, wall.end);
                double projMin = Math.min(projStart, projEnd);
                double projMax = Math.max(projStart, projEnd);

                // 不相交, 继续判断后边的墙.
                double wallPos = 1e-4;
                // The 1e-4 slack lets spans that only touch at an end count as overlapping.
                if (projMin > wallMax + wallPos || projMax < wallMin - wallPos)
                    continue;

                // 给选中的墙打此标志, 等删除.
                candidate.visitedMark = marker;

                // 起点和终点都在当前墙范围内, 直接剔除, 从下一段继续查找.
                if (projMin >= wallMin - wallPos && projMax <= wallMax + wallPos) {
                    candidate.keepMark = null;
                    // The wall did not change, so scanning resumes just after this candidate.
                    mergeOverlap(wall, i);
                    return;
                }

                // 把当前墙延长到候选墙超出的端点.
                candidate.keepMark = null;
                // Each end takes the candidate's own Vector3 that gave the extreme value, not a
                // copy; with span 0 to 1000 and a candidate whose end projects to 1500, wall.end
                // becomes candidate.end.
                if (projMin < wallMin)  // 起点落在墙起点之外.
                    wall.start = projMin == projStart ? candidate.start : candidate.end;
                if (projMax > wallMax)  // 终点落在墙终点之外.
                    wall.end = projMax == projStart ? candidate.start : candidate.end;

                // 重启本段墙递归合并, 直到所有相交墙合成一体.
                mergeOverlap(wall, 0);
                return;
            }
        }
    }

    /**
     * Returns the nearest joint closer than 1.01 times tolerance, so with tolerance 1.0 the reach
     * is 1.01; otherwise adds a new joint at pos, or returns null when wallcount is 0.
     */
    private Vertex findOrAddJoint(ArrayList<Vertex> points, Vector3 pos, double tolerance, int wallcount) {
        double bestDist = tolerance * 1.01;
        Vertex bestVtx = null;

        for (int i = 0; i < points.size(); i++) {
            double d = points.get(i).position.distanceTo(pos);
            if (d < bestDist) {
                bestVtx = points.get(i);
                bestDist = d;
            }
        }

        if (bestVtx == null && wallcount != 0) {
            bestVtx = new Vertex(pos, 1);
            points.add(bestVtx);
        }
        return bestVtx;
    }

    // 建立墙段与连接点的关系, 去除两端连接到同一点的墙段.
    private void buildGraph(boolean adjust) {
        // With adjust true, joints are straightened, single-wall joints merged, and every wall's
        // joints and marks cleared at the end; with adjust false the joints stay on the walls.
        ArrayList<Vertex> joints = new ArrayList<>();
        ArrayList<Vertex> singleJoints = new ArrayList<>();
        linkWalls(joints, !adjust);

        // Walls whose ends fell on one joint are removed, and iterating backwards keeps removals
        // from shifting walls not yet visited.
        for (int i = walls.size() - 1; i >= 0; i--) {
            Wall wall = walls.get(i);
            if (wall.startJoint == wall.endJoint)
                walls.remove(i);
        }

        if (!adjust)
            return;

        adjustJoints(joints);

        // 收集只连接一段墙的连接点.
        for (int i = 0; i < joints.size(); i++) {
            // Single-wall joints are collected after adjustJoints has moved the others, so
            // distances use the adjusted positions.
            if (joints.get(i).edges.size() == 1)
                singleJoints.add(joints.get(i));
        }
        if (singleJoints.size() != 0)
            mergeJoints(singleJoints, joints);

        // 清除临时标记.
        for (int i = 0; i < walls.size(); i++) {
            Wall wall = walls.get(i);
            wall.endJoint = null;
            wall.startJoint = null;
            wall.keepMark = null;
            wall.visitedMark = null;
        }
    }

    /**
     * Gives every wall a start and end joint, sharing one joint for ends within 1.0, then merges
     * joints closer than tolerance; should_adjust also copies joint positions into the wall ends.
     */
    private void linkWalls(ArrayList<Vertex> joints, boolean should_adjust) {
        int i, j, k;

        // 遍历每个墙段, 如果端点有重合, 添加连接点, 设置连接关系.
        for (i = 0; i < walls.size(); i++) {
            Wall wall = walls.get(i);

            Vertex r = findOrAddJoint(joints, wall.start, 1.0, 1);
            Vertex s = findOrAddJoint(joints, wall.end, 1.0, 1);

            wall.startJoint = r;
            wall.endJoint = s;

            // 两端连接点不同时才记录连接关系.
            if (r != s) {
                r.edges.add(wall);
                if (should_adjust)
                    wall.start.copyFrom(r.position);

                s.edges.add(wall);
                if (should_adjust)
                    wall.end.copyFrom(s.position);
            }
        }

        // 按连接的墙段数排序.
        Collections.sort(joints, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                Vertex corner1 = (Vertex) o1;
                Vertex corner2 = (Vertex) o2;
                return compareEdgeCount(corner1, corner2);
            }

            public int compareEdgeCount(Vertex corner1, Vertex corner2) {
                if (corner1.edges.size() != corner2.edges.size())
                    return corner1.edges.size() > corner2.edges.size() ? 1 : -1;

                return 0;
            }
        });

        // 合并距离过近的连接点.
        for (i = 0; i < joints.size(); i++) {
            Vertex keeper = joints.get(i);

            // 从后向前遍历, 便于删除.
            for (j = joints.size() - 1; j > i; j--) {
                Vertex corner = joints.get(j);

                // 距离过近.
                if (corner.position.distanceTo(keeper.position) < tolerance) {
                    // 将要移除角点所有边界转移到已存在角点的边界.
                    for (k = 0; k < corner.edges.size(); k++) {
                        Wall wall = (Wall) corner.edges.get(k);

                        // 替换已被删除点.
                        if (wall.startJoint == corner) {
                            wall.startJoint = keeper;
                            // The wall end now shares the keeper's Vector3 object, so a later
                            // copyFrom on either moves both.
                            wall.start = keeper.position;
                        }
                        if (wall.endJoint == corner) {
                            wall.endJoint = keeper;
                            wall.end = keeper.position;
                        }

                        // 两端变成同一个连接点的墙段不再追加.
                        if (wall.startJoint == wall.endJoint)
                            continue;

                        // 追加到保留角点.
                        keeper.edges.add(wall);
                    }

                    // 删除已被合并的角点.
                    joints.remove(j);
                }
            }
        }
    }

    /**
     * For each joint with two or more walls, takes y from the longest orientation-1 wall end and x
     * from the longest orientation-2 wall end, counting only walls longer than 300. It then moves
     * the joint and all its wall ends to that point.
     */
    void adjustJoints(ArrayList<Vertex> joints) {
        int i, j, k;

        ArrayList<Vertex> single_corners = new ArrayList<Vertex>();

        // 按连接信息, 对连接点进行优化.
        for (i = 0; i < joints.size(); i++) {
            Vertex joint = joints.get(i);

            ArrayList<Vector3> points = new ArrayList<Vector3>();
            int[] corner_sides = new int[joint.edges.size()];
            double[] corner_lengths = new double[joint.edges.size()];

            // 只连接一段墙的连接点不处理.
            if (joint.edges.size() == 1) {
                single_corners.add(joint);

                continue;
            }

            // 记录相连墙段在此连接点一端的端点, 以及墙段的方向和长度.
            for (j = 0; j < joint.edges.size(); j++) {
                Wall wall = (Wall) joint.edges.get(j);

                points.add(wall.startJoint == joint ? wall.start : wall.end);
                corner_sides[j] = wall.getOrientation();
                corner_lengths[j] = wall.start.distanceTo(wall.end);
            }

            // 只考虑长度超过此值的墙段.
            double radius = 300;

            // 初始化新的点, 以及相邻墙中最长的长度.
            Vector3 pt = new Vector3(joint.position);

            double x_max = radius, y_max = radius;
            boolean update_x = false, update_y = false;

            // 按墙段方向, 取最长墙段端点的坐标.
            for (k = 0; k < corner_sides.length; k++) {
                int side = corner_sides[k];

                if (side == 1 && corner_lengths[k] > y_max) {
                    pt.y = points.get(k).y;
                    y_max = corner_lengths[k];
                    update_y = true;
                }

                if (side == 2 && corner_lengths[k] > x_max) {
                    pt.x = points.get(k).x;
                    x_max = corner_lengths[k];
                    update_x = true;
                }
            }

            // 所有相连墙段焊接此点.
            if (update_x || update_y) {
                for (k = 0; k < joint.edges.size(); k++) {
                    Wall wall = (Wall) joint.edges.get(k);

                    if (wall.startJoint == joint)
                        wall.start.copyFrom(pt);
                    else
                        wall.end.copyFrom(pt);
                }

                // 移动连接点.
                joint.position.copyFrom(pt);
            }
        }
    }

    /**
     * Moves the joint with fewer walls onto the one with more, using assignPosition in vertical or
     * horizontal mode, and on a tie the start joint moves; walls without both joints are skipped.
     */
    public static void alignWalls(ArrayList<Wall> walls) {
        for (int i = 0; i < walls.size(); i++) {
            Wall wall = walls.get(i);

            // 接近水平或垂直的墙段, 对齐两端连接点.
            double deltaW = Math.abs(wall.start.x - wall.end.x);
            double deltaH = Math.abs(wall.start.y - wall.end.y);

            if (wall.startJoint != null && wall.endJoint != null) {
                int edgeCount1 = wall.startJoint.edges.size();
                int edgeCount2 = wall.endJoint.edges.size();

                // 接近垂直的墙段.
                if (deltaH > deltaW * 4 && deltaW > 1e-6) {
                    if (edgeCount1 > edgeCount2)
                        wall.endJoint.assignPosition(wall.startJoint, Vertex.MODE_VERTICAL);
                    else
                        wall.startJoint.assignPosition(wall.endJoint, Vertex.MODE_VERTICAL);
                }

                // 接近水平的墙段.
                if (deltaW > deltaH * 4 && deltaH > 1e-6) {
                    if (edgeCount1 > edgeCount2)
                        wall.endJoint.assignPosition(wall.startJoint, Vertex.MODE_HORIZONTAL);
                    else
                        wall.startJoint.assignPosition(wall.endJoint, Vertex.MODE_HORIZONTAL);
                }
            }
        }
    }

    // 只连接一段墙的连接点, 若靠近其他连接点(调整后可能变近), 墙端并入最近的连接点.
    private void mergeJoints(ArrayList<Vertex> joints1, ArrayList<Vertex> joints2) {
        for (int i = 0; i < joints1.size(); i++) {
            Vertex single = joints1.get(i);
            Wall wall = (Wall) single.edges.get(0);
            Vertex nearest = null;
            double bestDist = tolerance;
            for (int j = 0; j < joints2.size(); j++) {
                Vertex joint = joints2.get(j);
                double d = joint.position.distanceTo(single.position);
                // The wall's own other end is never a target, so no wall collapses.
                if (joint != single && joint != wall.getOtherJoint(single) && d < bestDist) {
                    nearest = joint;
                    bestDist = d;
                }
            }
            if (nearest != null) {
                (wall.startJoint == single ? wall.start : wall.end).copyFrom(nearest.position);
                single.position.copyFrom(nearest.position);
            }
        }
    }
}
