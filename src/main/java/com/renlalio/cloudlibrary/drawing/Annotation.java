/*
 * Holds one text label: its content, a kind code (one of four TYPE constants), a position copied
 * from the given point, and a joint left null.
 */
package com.renlalio.cloudlibrary.drawing;

public class Annotation {
    static final int TYPE_FIRST = 0;
    static final int TYPE_SECOND = 1;
    static final int TYPE_THIRD = 2;
    static final int TYPE_FOURTH = 3;

    Vector3 origin = new Vector3();   // 文字位置坐标.
    String label;       // 文字内容.
    int kind;
    Vertex joint;

    Annotation(int type, String msg, Vector3 pt) {
        label = new String(msg);
        origin.copyFrom(pt);
        kind = type;
        joint = null;
    }
}
