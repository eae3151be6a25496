/*
 * Holds, for one cursor position, the nearest candidate of each part type and its snap point, then
 * picks one of them and writes it into the editor's pick fields. reset sets the cursor and clears
 * every candidate, but not the snap points. The candidate and snap-point fields are filled outside
 * this class before snap is called, and hasSnapTarget reports whether any candidate is set.
 */
package com.renlalio.cloudlibrary.drawing;

// 部件吸附类, 记录鼠标附近拾取到的部件.
public class Snapper {
    Vector3 cursor = new Vector3();     // 当前鼠标坐标点.

    Vector3 wallSnapPoint = new Vector3();
    Vector3 doorSnapPoint = new Vector3();
    Vector3 pillarSnapPoint = new Vector3();
    Vector3 cornerWindowSnapPoint = new Vector3();
    Vector3 girderSnapPoint = new Vector3();
    Vector3 furnitureSnapPoint = new Vector3();
    Vector3 startJointSnapPoint = new Vector3();
    Vector3 endJointSnapPoint = new Vector3();

    // 被选部件.
    Wall wall = null;
    Wire door = null;
    DockZone pillar = null;
    Route cornerWindow = null;
    Girder girder = null;
    FurnModel furniture = null;
    Vertex startJoint = null;
    Vertex endJoint = null;
    Handle connector = null;

    Snapper() {
    }

    // 重置吸附点.
    void reset(Vector3 point) {
        cursor.copyFrom(point);
        wall = null;
        door = null;
        pillar = null;
        cornerWindow = null;
        girder = null;
        furniture = null;
        startJoint = null;
        endJoint = null;
        connector = null;
    }

    // 找出离鼠标点最近的部件, 并记录到编辑器中.
    void snap(Editor drawing) {
        drawing.clearSelection();

        // Any real distance beats this starting value, so without a wall the first candidate
        // present wins.
        double bestDist = 1e10;

        // 墙按中点计算距离, 有墙时总是先选中墙.
        if (wall != null) {
            Vector3 mid = Geometry.midpoint(wall.start, wall.end);
            // Later candidates replace the wall only when strictly closer, so a tie keeps the
            // earlier category.
            bestDist = mid.distanceTo(cursor);
            drawing.pickState = 11;
        }
        if (door != null) {
            // The door anchor, pillar centre and the midpoints below are flattened to z = 0 before
            // measuring.
            Vector3 pt = new Vector3(door.anchor);
            pt.z = 0;

            double d = pt.distanceTo(cursor);
            if (d < bestDist) {
                // Standard doors give 12 and others 13; the switch handles both the same way.
                drawing.pickState = door.isStandardType() ? 12 : 13;
                bestDist = d;
            }
        }
        if (pillar != null) {
            Vector3 pt = new Vector3(pillar.center);
            pt.z = 0;

            double d = pt.distanceTo(cursor);
            if (d < bestDist) {
                drawing.pickState = 15;
                bestDist = d;
            }
        }
        if (cornerWindow != null) {
            // Each segment between consecutive points is measured at its midpoint; with fewer than
            // two points nothing is tested.
            for (int i = 0; i < cornerWindow.points.size() - 1; i++) {
                Vector3 mid = Geometry.midpoint(
                        cornerWindow.points.get(i), cornerWindow.points.get(i + 1));
                mid.z = 0;

                double d = mid.distanceTo(cursor);
                if (d < bestDist) {
                    drawing.pickState = 16;
                    bestDist = d;
                }
            }
        }
        if (girder != null) {
            Vector3 mid = Geometry.midpoint(girder.start, girder.end);
            mid.z = 0;

            double d = mid.distanceTo(cursor);
            if (d < bestDist) {
                drawing.pickState = 17;
                bestDist = d;
            }
        }
        if (furniture != null) {
            Vector3 pt = furniture.bounds.getMidpoint();
            pt.z = 0;

            double d = pt.distanceTo(cursor);
            if (d < bestDist) {
                drawing.pickState = 19;
                bestDist = d;
            }
        }

        // 节点最后比较, 终点节点在距离相近时优先.
        if (startJoint != null) {
            // The start joint's position is measured as it is, without flattening.
            double d = cursor.distanceTo(startJoint.position);
            if (d < bestDist) {
                drawing.pickState = 14;
                bestDist = d;
            }
        }
        if (endJoint != null) {
            // The end joint wins even when up to 1.0 farther than the best so far, so with
            // bestDist 10 a joint at 10.8 still gives 18; with no other candidate bestDist is
            // still 1e10 and it always wins.
            if (cursor.distanceTo(endJoint.position) <= bestDist + 1.0)
                drawing.pickState = 18;
        }

        // 只需要记录选中的最终点和相关数据即可.
        switch (drawing.pickState) {
            case 11:
                drawing.pickedWall = wall;
                drawing.pickPoint.copyFrom(wallSnapPoint);
                break;
            case 12:
            case 13:
                drawing.pickedDoor = door;
                drawing.pickPoint.copyFrom(doorSnapPoint);
                // The handle comes from findSide on the door's owner, at the door snap point.
                drawing.pickedHandle = door.owner.findSide(doorSnapPoint);
                break;
            case 15:
                drawing.pickedPillar = pillar;
                drawing.pickPoint.copyFrom(pillarSnapPoint);
                // Needs pillar.startWall, which ProjectIO.load sets from the nearest wall.
                drawing.pickedHandle = pillar.startWall.findSide(pillarSnapPoint);
                break;
            case 16:
                drawing.pickedCornerWindow = cornerWindow;
                drawing.pickPoint.copyFrom(cornerWindowSnapPoint);
                drawing.pickedHandle = connector;
                break;
            case 17:
                drawing.pickedGirder = girder;
                drawing.pickPoint.copyFrom(girderSnapPoint);
                break;
            case 19:
                drawing.pickedFurniture = furniture;
                drawing.pickPoint.copyFrom(furnitureSnapPoint);
                break;
            case 14:
                drawing.pickedVertex = startJoint;
                drawing.pickPoint.copyFrom(startJointSnapPoint);
                break;
            case 18:
                // The owner's data is copied only when findVertexOwner returns an owner.
                drawing.vertexOwner = drawing.findVertexOwner(endJoint);
                drawing.pickedVertex = endJoint;
                drawing.pickPoint.copyFrom(endJointSnapPoint);
                if (drawing.vertexOwner != null)
                    drawing.vertexOwnerData = drawing.vertexOwner.data;
                break;
            // snap never sets state 10 itself; this case clears the selection again.
            case 10:
                drawing.clearSelection();
                break;
        }
    }

    // 已捕捉到某个部件, 或已选择某个点节点.
    public boolean hasSnapTarget() {
        return wall != null ||
                door != null ||
                pillar != null ||
                cornerWindow != null ||
                girder != null ||
                furniture != null ||
                startJoint != null ||
                endJoint != null ||
                connector != null;
    }
}
