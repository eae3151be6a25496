/*
 * Handle is a segment of a Wall that the user drags to reshape it; kind 0 is a plain handle, kind
 * 1 carries an opening (Wire) and kind 2 a pillar (DockZone). The which bits pick the end being
 * dragged: bit 1 moves start, bit 2 moves end, and 3 moves both. canMove vets a drag before
 * applyMove moves the ends and carries the attached opening or pillar along.
 */
package com.renlalio.cloudlibrary.drawing;

/**
 * 代表控制点的数据结构, 表示一条直线
 *
 */
public class Handle extends Line {
	int kind = 0;

	int state = 0;

	Wire opening = null;

	DockZone pillar = null;

	Wall owner = null;

	ArcPolyline icon = null;

	DimensionAnnotation label = null;

	/**
	 * 拷贝构造器
	 */
	public Handle(Handle that) {
		super(that);

		// Only references are copied, so the copy shares its pillar, owner, opening, icon and
		// label with the source.
		this.pillar = that.pillar;
		this.kind = that.kind;
		this.state = that.state;
		this.owner = that.owner;
		this.opening = that.opening;
		this.icon = that.icon;
		this.label = that.label;
	}

	/**
	 * 构造函数
	 */
	Handle(Vector3 a, Vector3 b, Wall parentT) {
		super(a, b);
		kind = 0;
		state = 0;
		owner = parentT;
	}

	/**
	 * 构造函数
	 */
	Handle(Vector3 a, Vector3 b, DockZone pillar, Wall parentT) {
		super(a, b);
		this.pillar = pillar;
		kind = 2;
		// State 2 is set only when the pillar has a positive group; a null pillar gives 0.
		if (!(pillar != null && pillar.group > 0))
			state = 0;
		else
			state = 2;
		owner = parentT;
	}

	/**
	 * 构造函数
	 */
	Handle(Vector3 a, Vector3 b, Wire opening, Wall parentT) {
		super(a, b);
		this.opening = opening;
		kind = 1;
		// State 2 marks an opening whose mark is positive; a null opening gives 0.
		if (!(opening != null && opening.mark > 0))
			state = 0;
		else
			state = 2;
		owner = parentT;
	}

	/**
	 * 表示控制点的数据结构是否可以拖拉变化大小
	 */
	public boolean canMove(Offset3 d, int which) {
		// Segments shorter than 1 accept any drag.
		if (length() < 1) {
			return true;
		} else {
			// The moved end is tested against the fixed end along the original direction; the
			// projection must exceed 0.1. When which is 3, only the start test runs and its result
			// is returned.
			Offset3 a = getDirection();
			if ((which & 1) == 1) {
				Vector3 handleDestination;
				handleDestination = start.plus(d);
				return end.differenceTo(handleDestination).dot(a) > 0.1;
			}
			if ((which & 2) == 2) {
				Vector3 handleDestination;
				handleDestination = end.plus(d);
				return handleDestination.differenceTo(start).dot(a) > 0.1;
			} else {
				// A which with neither bit set moves nothing, so it is always allowed.
				return true;
			}
		}
	}

	/**
	 * 实现在空间与旧的线条, 中途位置以及终点位置的整体转化, 以及设置好新的标签
	 */
	public boolean applyMove(Offset3 d, int which) {
		if ((which & 1) == 1) {
			start = start.plus(d);
		}
		if ((which & 2) == 2) {
			end = end.plus(d);
		}

		// Kind 1 and kind 2 dereference opening or pillar without a null check, so they must be
		// set for those kinds.
		if (kind == 1) {
			if (which == 3) {
				opening.anchor = opening.anchor.plus(d);
				DrawingUtil.transformInfosByVector(opening.labels, d);
			} else {
				// When only one end moves, the segment's midpoint moves by half the drag, so the
				// anchor and labels follow by d scaled by 0.5. A drag of (10,0) on one end shifts
				// them by (5,0).
				opening.anchor = opening.anchor.plus(d.scaled(0.5));
				DrawingUtil.transformInfosByVector(opening.labels, d.scaled(0.5));
				opening.length = length();
				// For an opening of type 8, the route's attach point for the opening's owner snaps
				// to the moved end: start when which is 1, otherwise end.
				if (opening.type == 8) {
					Route r = opening.route;
					Vector3 attachPoint;
					if (which == 1) {
						attachPoint = r.findAttachPoint(opening.owner);
						if (attachPoint != null) {
							attachPoint.copyFrom(start);
						}
					} else {
						attachPoint = r.findAttachPoint(opening.owner);
						if (attachPoint != null) {
							attachPoint.copyFrom(end);
						}
					}
				}
			}

		} else if (kind == 2) {
			if (which == 3) {
                pillar.center = pillar.center.plus(d);
				DrawingUtil.transformInfosByVector(pillar.markers, d);
			} else {
                pillar.center = pillar.center.plus(d.scaled(0.5));
				DrawingUtil.transformInfosByVector(pillar.markers, d.scaled(0.5));
			}
			// The outline is rebuilt after the center moves so it matches the new position.
			pillar.buildOutline();
		}
		return true;
	}

	public Vector3 getMidpoint() {
		return Geometry.midpoint(start, end);
	}

	public boolean isDuplicateOf(Handle that) {
		// A duplicate needs the same kind and lineType, then either both ends within 1, in either
		// order, or the same opening or pillar.
		if (!(that.kind == kind && that.lineType == lineType))
			return false;
		else if (that.start.distanceTo(start) < 1 && that.end.distanceTo(end) < 1 || that.start.distanceTo(end) < 1
				&& that.end.distanceTo(start) < 1)
			return true;
		else if (that.kind == 1 && that.opening != null && that.opening == opening)
			return true;
		else
			return that.kind == 2 && that.pillar != null && that.pillar == pillar;
	}

	/**
	 * 绘制控制点的图标和标注
	 */
	public void draw(ShapeRenderer g, int which, int selectionTypeT, boolean selected, boolean flip) {
		// The icon is drawn whenever it is set; the label is drawn only when flip is true.
		if (icon != null)
			g.drawShape(icon, which, 0.0, selectionTypeT);
		if (flip && label != null) {
			label.draw(g, g.transform, selected);
		}
	}

}
