package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * 停靠区，可以是矩形或圆
 */
public class DockZone {
    public static final int SHAPE_RECT = 0;  /** 矩形 */
    public static final int SHAPE_CIRCLE = 1; /** 圆 */

    double reach = 3000.0;
    double width = 400.0;   /** 停靠区域的宽 */
    double height = 200.0;  /** 停靠区域的高 */
    int shape = SHAPE_RECT; /** 矩形或圆 */
    boolean active = false;
    int group = 0;

    public Vector3 center = new Vector3();
    Offset3 direction = new Offset3();
    public ArrayList<Vector3> outline = new ArrayList<Vector3>();   /** 外轮廓 */

    ArrayList<Annotation> markers = new ArrayList<Annotation>();    /** 停靠区的标记 */

    Wall startWall = null;
    Wall endWall = null;

    DockZone(){}

    /**
     *
     * @param c 中心位置
     * @param w 宽度
     * @param h 高度
     * @param r 范围
     * @param u 旋转
     */
    DockZone(Vector3 c, double w, double h, double r, Offset3 u) {
        this.center.copyFrom(c);
        this.width = w;
        this.height = h;
        this.reach = r;
        this.direction.copyFrom(u);
        this.shape = SHAPE_RECT;
    }

    /**
     * 判断点是否靠近停靠区，若靠近则将停靠区中心写入 v
     * @param u 要判断的点
     * @param v 接收停靠区中心
     * @param skipLength 附加的长度
     * @return 是否靠近
     */
    public boolean checkNear(Vector3 u, Vector3 v, double skipLength) {
        double dist = this.center.distanceTo(u);
        // The test is circular: a point is near when it is within half of the larger of width or
        // height, plus skipLength. Example: 400 x 200 with skip 0 means within 200.
        if (dist < (width + skipLength)/2 || dist < (height + skipLength)/2) {
            v.copyFrom(center);
            return true;
        }
        return false;
    }

    /**
     * 构建外轮廓
     */
    public void buildOutline() {
        Matrix4 xform = new Matrix4();
        Matrix4 returnOrigin = new Matrix4();
        outline.clear();

        // Corners are built around the origin, then transformed by the combined translation to
        // center and rotation from +X.
        if (shape == SHAPE_RECT) {
            // Five points are built, the last repeating the first so the rectangle is closed. The
            // loop below expects exactly five.
            outline.add(new Vector3(-width / 2.0, -height / 2.0 - 0.0, 0));
            outline.add(new Vector3(width / 2.0, -height / 2.0 - 0.0, 0));
            outline.add(new Vector3(width / 2.0, height / 2.0, 0));
            outline.add(new Vector3(-width / 2.0, height / 2.0, 0));
            outline.add(new Vector3(-width / 2.0, -height / 2.0 -0.0, 0));
            if (!direction.isEqualTo(Offset3.UNIT_X)) {
                xform.setRotation(Offset3.UNIT_X.signedAngleTo(direction, Offset3.UNIT_Z),
                        Vector3.ZERO, Offset3.UNIT_Z);
            }
            returnOrigin.setTranslation(center.toOffset());
            returnOrigin.multiply(xform);
            for (int i = 0; i < 5; ++i) {
                outline.get(i).transform(returnOrigin);
            }
        } else if (shape == SHAPE_CIRCLE) {
            final int stepCount = 16;
            // stepCount + 1 points are produced, so the first and last share the same step count.
            for (int i = 0; i <= stepCount; ++i) {
                double angle = i * Math.PI / 8;
                Vector3 p = new Vector3();
                Geometry.advancePoint(center, angle, width, p);
                outline.add(p);
            }
        }
    }

    /**
     * 添加标记
     * @param content 标记的文字
     * @param flags 标记的类型
     * @param pin 标记的位置
     * @return 新添加的标记
     */
    public Annotation addMarker(String content, int flags, Vector3 pin) {
        Annotation note = new Annotation(flags, content, pin);
        markers.add(note);
        return note;
    }

    /**
     * 移除与该顶点相连的标记
     * @param joint 顶点
     * @return 是否移除
     */
    public boolean removeMarker(Vertex joint) {
        Annotation note = findMarker(joint);
        if (note != null) {
            markers.remove(note);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断该墙是否靠近停靠区
     * @param edge 墙
     * @return 是否靠近
     */
    public boolean isNearNode(Wall edge) {
        Vector3 ref = new Vector3();
        // The reach is the larger of width and height, plus half the wall thickness.
        if (edge.projectPoint(this.center, ref, Math.max(this.width, this.height) + edge.thickness / 2.0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 计算停靠区两端在墙上的投影点
     */
    public void computeEndpoints(Wall edge, Vector3 v7, Vector3 v8) {
        // The two ends lie half the width from the centre along direction. Their projections onto
        // the wall line are written into v7 and v8.
        Vector3 vector = this.center.minus(this.direction.scaled(this.width / 2.0));
        Vector3 vector1 = this.center.plus(this.direction.scaled(this.width / 2.0));
        Geometry.distanceToLine(vector, edge.start, edge.end, v7);
        Geometry.distanceToLine(vector1, edge.start, edge.end, v8);
    }

    /**
     * 找到与顶点相连的标记
     * @param joint 顶点
     * @return 找到的标记，否则返回空
     */
    public Annotation findMarker(Vertex joint) {
        Annotation annotation = null;
        for (int index = 0; index < this.markers.size(); ++index) {
            annotation = markers.get(index);
            // Markers are matched by identity of the joint; only the first match is returned, and
            // removeMarker removes only that one.
            if (annotation.joint == joint) return annotation;
        }
        return null;
    }
}
