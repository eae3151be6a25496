package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/*
	ArcPolyline describes a polyline that can include arcs. It represents a walk along the polyline;
	any field denoting a direction (for instance, an edge's start point) refers to walking direction.
*/

public class ArcPolyline {
	/**
	 * lowIndex is the first-vertex index and the start offset in bulge array copies, which assume
	 * it is 0.
	 */
	public final int lowIndex = 0, highIndex = 1;

	/**
	 * bulges[i] belongs to the edge starting at vertex i: 0 for a straight edge, otherwise an arc.
	 * The array may be longer than vertices; only the first vertices.size() entries count.
	 */
	ArrayList<Point2D> vertices;
	double[] bulges;
	double offset;
	Offset3 normal;
	boolean closed;

	// copy
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Delegates to copy(), so Object.clone's Cloneable check never runs.
		return copy();
	}

	/**
	 * bulges is preallocated to maxCount; addVertex writes into it while it is longer than the new
	 * vertex count.
	 */
	public ArcPolyline(int maxCount) {
		vertices = new ArrayList<Point2D>();
		bulges = new double[maxCount];
		offset = 0;

		normal = new Offset3(0, 0, 1);
		closed = false;
	}

	/**
	 * A last point near the first marks the polyline closed and is dropped: A, B, C, A' gives
	 * closed A, B, C. Z values are discarded. An empty list returns before any field is set,
	 * leaving vertices, bulges and normal null.
	 */
	public ArcPolyline(ArrayList<Vector3> points) {
		int count = points.size();

		if (count == 0)
			return;

		closed = false;

		if (points.get(count - 1).isNear(points.get(0))) {
			closed = true;
			count--;
		}

		vertices = new ArrayList<Point2D>();
		bulges = new double[count];

		for (int i = 0; i < count; ++i) {
			Vector3 pointWcs = points.get(i);
			vertices.add(new Point2D(pointWcs.x, pointWcs.y));
			bulges[i] = 0.;
		}

		offset = 0.;
		normal = new Offset3(0.0, 0.0, 1.0);
	}

	/**
	 * Edge index runs from vertex index to index + 1, wrapping to vertex 0 for the closing edge.
	 * It stays in the plane at z = 0, without offset or normal; a negative bulge is passed to
	 * setArc as true. On false, bulgedEdge is untouched.
	 */
	boolean fillEdge(int index, Line bulgedEdge) {
		int vCount = vertices.size();

		// no edge starts at an invalid index or at the last vertex of an open polyline
		if (index < 0 || index >= vCount || (index == vCount - 1 && !closed))
			return false;

		double bulge = bulges[index];
		Point2D startPoint = vertices.get(index);
		Point2D endPoint = vertices.get((index + 1) % vCount);

		if (bulge == 0) {
			bulgedEdge.setSegment(new Vector3(startPoint.x, startPoint.y, 0.0),
					new Vector3(endPoint.x, endPoint.y, 0.0));
		} else {
			// compute arc's center
			Vector3 centerPoint = new Vector3();

			if (!Geometry.computeArcCenter(new Vector3(startPoint.x, startPoint.y, 0.0),
					new Vector3(endPoint.x, endPoint.y, 0.0), bulge, centerPoint)) {
				return false;
			}

			bulgedEdge.setArc(new Vector3(startPoint.x, startPoint.y, 0.0), new Vector3(endPoint.x, endPoint.y, 0.0),
					new Vector3(centerPoint.x, centerPoint.y, 0.0), bulge < 0.0);
		}

		return true;
	} //fillEdge

	/**
	 * A negative polygonArea result is reported as 0.
	 */
	double area() {
		ArrayList<Vector3> outline = new ArrayList<Vector3>();
		collectOutline(outline, 16);

		double a = Geometry.polygonArea(outline);

		return (a < 0) ? 0. : a;
	} //area

	/**
	 * Appends to outline without clearing it. A line edge contributes its start vertex; an arc
	 * contributes its tessellated points except the last.
	 */
	void collectOutline(ArrayList<Vector3> outline, int detail) {
		int vCount = vertices.size();
		if (vCount == 0)
			return;

		for (int i = 0; i < vCount; i++) {
			if (bulges[i] == 0) {
				outline.add(new Vector3(vertices.get(i % vCount).x, vertices.get(i % vCount).y, 0.0));
			} else {
				Line bulgedEdge = new Line();
				fillEdge(i, bulgedEdge);
				ArrayList<Vector3> arcPoints = new ArrayList<Vector3>();
				bulgedEdge.tessellate(arcPoints, detail);
				// skip the last point; it is the start of the next edge
				for (int j = 0; j < arcPoints.size() - 1; j++)
					outline.add(new Vector3(arcPoints.get(j).x, arcPoints.get(j).y, 0.0));
			}
		}

		Vector3 first = outline.get(outline.size() - 1);
		Vector3 last = outline.get(0);

		// A closed outline repeats its first point at the end unless the final point already lies
		// within 1e-6 of it. classifyPoint strips that point, and toPolygon needs it so the new
		// polyline is detected as closed.
		if (closed && vCount > 0 && first.distanceTo(last) > 1e-06) {
			outline.add(outline.get(0));
		}
	} //collectOutline

	boolean getVertex(int index, Point2D point) {
		if (index < 0 || index >= vertices.size())
			return false;

		Point2D ocsVertex = vertices.get(index);

		// set the result to original position
		point.set(ocsVertex.x, ocsVertex.y);
		return true;
	} //getVertex

	boolean getPoint(int index, Vector3 point) {
		if (index < 0 || index >= vertices.size())
			return false;

		Point2D ocsVertex = vertices.get(index);

		// set the result to original position
		point.set(ocsVertex.x, ocsVertex.y, 0.0);

		// transform the points to world coordinates
		Matrix4 mx = new Matrix4();
		applyTransform(mx);

		point.transform(mx);
		return true;
	} //getPoint

	// set the transformation matrix according to the polyline elevation and normal:
	void applyTransform(Matrix4 mx) {
		if (vertices.size() == 0)
			return;
		Matrix4 mx1 = new Matrix4();

		// translate by the elevation
		mx.translate(new Offset3(0, 0, offset));

		if (!normal.isNear(Offset3.UNIT_Z, 1e-06)) {
			// setup a rotation from Z to the normal vector
			Vector3 center = new Vector3(vertices.get(0).x, vertices.get(0).y, offset);
			Offset3 axis = normal.cross(Offset3.UNIT_Z);
			axis = axis.normalized();
			// A normal along -Z gives a zero cross product; X then serves as the axis so the
			// rotation stays defined.
			if (axis.length() == 0.)
				axis.copyFrom(Offset3.UNIT_X);

			mx1.setRotation(normal.signedAngleTo(Offset3.UNIT_Z, axis), center, axis);

			mx.set(mx1.multiply(mx));
		}
	} //applyTransform

	boolean isClosed() {
		return closed;
	} //isClosed

	/**
	 * Checks the whole array, spare capacity included.
	 */
	boolean hasNoBulges() {
		int i = 0;
		while (i < bulges.length && bulges[i] == 0.)
			i++;
		return i == bulges.length;
	} //hasNoBulges

	/* Returns the number of vertices this object has. */
	int vertexCount() {
		return vertices.size();
	} //vertexCount

	/*
		Returns the number of edges; a closed ArcPolyline has as many edges as vertices, an open one has
		one edge less.
	*/
	int edgeCount() {
		// An empty open polyline gives -1.
		return closed ? vertices.size() : vertices.size() - 1;
	} //edgeCount

	/* Returns the edge's kind: 0 for a line, 1 for an arc. */
	int edgeKind(int index) {
		return (bulges[index] == 0.) ? 0 : 1;
	} //edgeKind

	/* Returns the plane's offset from the world coordinate system default plane (which is Z == 0). */
	double getOffset() {
		return offset;
	} //getOffset

	/* Returns the plane's normal. */
	Offset3 getNormal() {
		// Returns the stored instance; changing it changes the plane.
		return normal;
	} //getNormal

	/* Returns the first vertex as 3D point at the plane's offset. */
	Vector3 firstPoint() {
		// Throws IndexOutOfBoundsException when empty; x and y are not rotated by the normal.
		return new Vector3(vertices.get(lowIndex).x, vertices.get(lowIndex).y, offset);
	} //firstPoint

	/* Returns the last vertex as 3D point at the plane's offset; for a closed ArcPolyline this is the first vertex. */
	Vector3 lastPoint() {
		int vCount = vertices.size();
		int index = closed ? 0 : vCount - 1;
		return new Vector3(vertices.get(index).x, vertices.get(index).y, offset);
	} //lastPoint

	/* Determines whether an {@link ArcPolyline} self-intersects or not. */
	boolean selfIntersects() {
		Vector3 point1 = new Vector3(), point2 = new Vector3();
		int eCount = edgeCount();
		int tCount[] = new int[1];

		for (int i = 0; i < eCount - 1; ++i) {
			Line edge1 = new Line(), edge2 = new Line();
			fillEdge(i, edge1);
			for (int j = i + 2; j < eCount; ++j) {
				// adjacent edges are skipped; if the polyline is closed, the last edge is adjacent
				// to the first one, too
				fillEdge(j, edge2);
				if (edge1.intersect(edge2, point1, point2, tCount, 0) && (tCount[0] > 0)
						&& !(closed && (i == 0) && (j == eCount - 1))) {
					return true;
				}
			}
		}

		return false;
	} //selfIntersects

	/* Adds a new vertex to the end of the {@link ArcPolyline}'s vertices. */
	void addVertex(Point2D point, double bulge) {
		// The point is copied, so the caller may reuse it. A too-short array is replaced by one
		// exactly as long as the vertex list, so further appends reallocate each time.
		vertices.add(new Point2D(point));

		int newVCount = vertices.size();

		if (bulges.length > newVCount) {
			// the new vertex is the last one
			bulges[newVCount - 1] = bulge;
		} else {
			// let local vars do the remembering and reusing for us:
			double[] hp = bulges;
			bulges = new double[newVCount];
			if (newVCount > 1) {
				System.arraycopy(hp, lowIndex, bulges, 0, newVCount - 1);
			}
			bulges[newVCount - 1] = bulge;
		}
	} //addVertex

	/*
		Inserts a vertex at the specified index; an index at or past the end appends the vertex.
	*/
	boolean insertVertex(int index, Point2D point, double bulge) {
		// bulges is rebuilt to exactly the vertex count, dropping spare capacity. The new bulge
		// belongs to the edge leaving the new vertex. The previous vertex keeps its bulge, now for
		// the edge ending at the new vertex.
		if (index >= vertices.size()) {
			addVertex(point, bulge);
		} else {
			vertices.add(index, new Point2D(point));

			// let local vars do the remembering and reusing for us:
			double[] hp = bulges;
			bulges = new double[vertices.size()];
			if (index > 0)
				System.arraycopy(hp, lowIndex, bulges, 0, index); // lowIndex == 0

			// copy the stuff at and after the insertion point:
			bulges[index] = bulge;
			// With 4 old vertices and index 1, hp[1..3] moves to bulges[2..4].
			System.arraycopy(hp, index, bulges, index + 1, vertices.size() - index - 1);
		}

		return true;
	} //insertVertex

	/*
		Removes the vertex and its bulge at the specified index.
	*/
	boolean removeVertex(int index) {
		// The index must name an existing vertex. Its bulge is dropped, so the previous vertex's
		// bulge now covers the edge to the following vertex. Example: 5 vertices, removing 2 keeps
		// hp[0..1] and moves hp[3..4] to bulges[2..3].
		double hp[]; // building bulges

		hp = bulges;
		bulges = new double[vertices.size() - 1];

		// copy the stuff before the removed vertex:
		if (index == 0)
			System.arraycopy(hp, lowIndex + 1, bulges, lowIndex, vertices.size() - 1);
		else {
			System.arraycopy(hp, lowIndex, bulges, lowIndex, index);

			// copy the remaining bulges
			System.arraycopy(hp, index + 1, bulges, index, vertices.size() - index - 1);
		}

		{
			vertices.remove(index);
		}

		return true;
	} //removeVertex

	/* Sets the bulge for a specified vertex. */
	boolean setBulge(int index, double bulge) {
		bulges[index] = bulge;
		return true;
	} //setBulge

	/*
		Sets whether a polyline's area is enclosed; note that this methods does not connect any vertices - it
		just states that ArcPolyline is meant to be closed, that is, there is a connection from the last to the
		first point.
	*/
	void setClosed(boolean isClosed) {
		closed = isClosed;
	} //setClosed

	/*
		Sets a single vertex's point (x and y component).
	*/
	void setVertex(int index, Point2D point) {
		vertices.get(index).copyFrom(point);
	} //setVertex

	/* Sets the plane's offset from the world coordinate system default plane (a plane with Z == 0). */
	void setOffset(double offset) {
		this.offset = offset;
	} //setOffset

	/* Sets a plane's normal. */
	void setNormal(Offset3 normal) {
		// Copies into the stored instance; the caller's vector is not retained.
		this.normal.copyFrom(normal);
	} //setNormal

	// returns a copy of this polyline
	protected ArcPolyline copy() {
		// The copy's bulge array is exactly vertex-count long; spare capacity is not carried over.
		ArcPolyline copy = new ArcPolyline(vertices.size());

		for (int i = 0; i < vertices.size(); i++) {
			copy.vertices.add(new Point2D(vertices.get(i)));
		}

		System.arraycopy(bulges, lowIndex, copy.bulges, lowIndex, vertices.size()); // lowIndex == 0
		copy.offset = offset;
		copy.closed = closed;

		copy.normal.copyFrom(normal);

		return copy;
	} //copy

	// transform the instance by a matrix, such as a mirror at an arbitrary plane (FurnModel places its
	// outlines with it)
	void mirror(Matrix4 mirror) {
		// the transformation is applied directly to the (OCS) points; for a horizontal mirror plane
		// the sign of the bulges is flipped as well:
		boolean isHorizontalPlane = Geometry.isHorizontalPlane(mirror);

		for (int i = 0; i < vertices.size(); i++) {
			Vector3 point = new Vector3(vertices.get(i).x, vertices.get(i).y, 0.0);
			point.transform(mirror);
			vertices.get(i).set(point.x, point.y);

			if (isHorizontalPlane) {
				// mirror the bulge:
				bulges[i] = -bulges[i];
			}
		}
	} //mirror

	/*
		Computes the length of an ArcPolyline as the sum of its edges' lengths.
	*/
	double perimeter() {
		int edgeCount = edgeCount();
		Line edge = new Line();
		double length = 0;

		for (int i = 0; i < edgeCount; i++) {
			fillEdge(i, edge);
			length += edge.length();
		}

		return length;
	} //perimeter

	/**
	 * Finds a point next to the outline that is not outside of it. Starting at the longest edge, it tries
	 * a point beside the edge's midpoint along the edge's perpendicular (both sides), or, if useMidpoint
	 * is set, the midpoint between the midpoints of two neighbouring edges. If no such point is found, a
	 * point of the bounding box is taken.
	 *
	 * @param centralPoint     receives the found point
	 * @param centralLineSides centralLineSides[0] receives whether the point lies on side 1 of the inspected edge
	 * @param useMidpoint      use the midpoint of two neighbouring edges instead of the perpendicular search
	 */
	public boolean projectOntoOutline(Point2D centralPoint, boolean[] centralLineSides, boolean useMidpoint) {
		int vertexCount = vertices.size(), edgeCount;
		double f, maximumLength;
		int maxIndex, startIndex;
		int i;
		Line outlineEdge1 = new Line(), outlineEdge2 = new Line();

		if (vertexCount < 2)
			return false;

		// make sure to act on a potentially simplified polyline of different size
		if (vertexCount == 2) {
			ArcPolyline simplified = toPolygon();

			if (simplified == null)
				return false;

			if (simplified.vertexCount() <= 2)
				return false;

			return simplified.projectOntoOutline(centralPoint, centralLineSides, useMidpoint);
		}

		// find the longest outline segment
		maximumLength = 0.;
		maxIndex = 0;

		edgeCount = edgeCount();
		// Each candidate is paired with its following edge, so the last edge is never picked as
		// longest; with no valid edge maxIndex stays 0.
		for (i = lowIndex; i < edgeCount - 1; i++) {
			fillEdge(i, outlineEdge1);
			fillEdge(i + 1, outlineEdge2);

			if (outlineEdge1.valid && outlineEdge1.length() > maximumLength) {
				maximumLength = outlineEdge1.length();
				maxIndex = i;
			}
		} //for

		Vector3 virtualInsertPoint = new Vector3();
		Vector3 centroidOCS = new Vector3();
		Vector3 centroidWCS = new Vector3();

		startIndex = maxIndex;
		for (i = maxIndex; i < edgeCount() - 1; ++i) {
			fillEdge(i, outlineEdge1);
			fillEdge(i + 1, outlineEdge2);

			if (outlineEdge1.valid && outlineEdge2.valid) {
				if (!useMidpoint) {
					// search along the perpendicular of the edge through its midpoint for a point
					// whose connection to the midpoint crosses the outline only once:
					Offset3 normal = outlineEdge1.getDirection().perpendicular();
					centroidOCS = Geometry.midpoint(outlineEdge1.start, outlineEdge1.end);
					f = outlineEdge1.start.distanceTo(outlineEdge1.end);

					// Example: a 3000-long edge probes at 1500 from the midpoint, then 750, 375
					// and so on. Edges over 5000 start from 1000 and edges under 1 from 100,
					// halved before the first probe.
					if (f > 5000.)
						f = 1000.;
					if (f < 1.)
						f = 100;

					int attempt = 0;
					do {
						f /= 2.;
						centroidWCS = centroidOCS.plus(normal.scaled(f));
						Line centerLine = new Line(centroidOCS, centroidWCS);
						ArrayList<Vector3> intersections = new ArrayList<Vector3>();

						// closed is forced on so fillEdge also builds the edge from the last
						// vertex back to the first; the saved value is restored before anything
						// can return.
						boolean savedClosed = closed;
						closed = true;

						collectIntersections(centerLine, intersections, true);

						closed = savedClosed;

						assert (intersections.size() > 0); // at least one, the start point
						// A single intersection means the probe segment meets the outline only at
						// its start, the edge midpoint.
						if (intersections.size() == 1)
							break;
					} while (attempt++ < 11);

					// attempt stays below 10 only when the loop broke within the first ten probes; a
					// later hit, or none, moves on to the next edge.
					if (attempt < 10) {
						centroidWCS = centroidOCS.plus(normal.scaled(f));
						// The margin scales with the probe distance, e.g. f = 750 gives 15.
						double margin = f / 50.;
						int location = classifyPoint(new Point2D(centroidWCS.x, centroidWCS.y), margin);

						if (location == 1 || location == 2) {
							// try the other side of the edge
							centroidWCS = centroidOCS.minus(normal.scaled(f));
							location = classifyPoint(new Point2D(centroidWCS.x, centroidWCS.y), margin);
						}

						if (location != 1) {
							centralPoint.x = centroidWCS.x;
							centralPoint.y = centroidWCS.y;
							centralLineSides[0] = (outlineEdge1.side(centroidWCS) == 1);
							return true;
						}
					}
				} else {
					// take the midpoint between the midpoints of both edges:
					virtualInsertPoint = Geometry.midpoint(Geometry.midpoint(outlineEdge1.start, outlineEdge1.end),
							Geometry.midpoint(outlineEdge2.start, outlineEdge2.end));

					if (classifyPoint(new Point2D(virtualInsertPoint.x, virtualInsertPoint.y), 0.000001) != 0) {
						centralPoint.x = virtualInsertPoint.x;
						centralPoint.y = virtualInsertPoint.y;

						centralLineSides[0] = (outlineEdge1.side(virtualInsertPoint) == 1);
						return true;
					}
				} //else

				// if the search did not start at the first edge, restart it there once
				if (startIndex > 0) {
					startIndex = 0;
					i = 0;
				}
			}
		} //for i

		// last attempt to set - not the best:
		Vector3 min = new Vector3(), max = new Vector3();
		// Fallback: the lower-left bounds corner, or the bounds centre in midpoint mode; the side
		// flag uses whichever edge was filled last.
		computeBounds(min, max);

		if (!useMidpoint)
			centralPoint.set(min.x, min.y);
		else
			centralPoint.set((min.x + max.x) / 2., (min.y + max.y) / 2.);

		centralLineSides[0] = (outlineEdge1.side(new Vector3(centralPoint.x, centralPoint.y, 0)) == 1);
		return true;
	} //projectOntoOutline

	// Computes the bounding box of an outline
	private boolean computeBounds(Vector3 min, Vector3 max) {
		if (vertices.size() <= 1)
			return false;

		int edgeCount = edgeCount(), i;
		BoundingBox bounds = new BoundingBox(), b1 = new BoundingBox();

		// max and min is sought over all edges of the outline
		Line outlineEdge = new Line();

		for (i = 0; i < edgeCount; i++) {
			fillEdge(i, outlineEdge);
			outlineEdge.accumulateBounds(b1);
			bounds.union(b1);
		}

		min.set(bounds.min.x, bounds.min.y, 0.0);
		max.set(bounds.max.x, bounds.max.y, 0.0);

		return true;
	} //computeBounds

	// adds the intersections of the edges with the line to intersections, skipping duplicates; the
	// function always returns true:
	boolean collectIntersections(Line line, ArrayList<Vector3> intersections, boolean polygonatorTransform) // true: do not transform the edges
	{
		// Walks vertexCount() edge indices, so the closing edge is built only when closed is set.
		// Duplicates are judged with List.contains, i.e. Vector3.equals.
		int edgeCount = vertexCount();
		Line edge = new Line();
		Matrix4 mx = new Matrix4();

		if (!polygonatorTransform)
			applyTransform(mx);

		{
			for (int i = 0; i < edgeCount; i++) {
				fillEdge(i, edge);

				// transform the edge to world coordinates
				if (!polygonatorTransform) {
					edge.transform(mx);
				}

				Vector3 int1 = new Vector3(), int2 = new Vector3();
				// Only hitCount[0] is read: the number of intersection points written to int1 and
				// int2.
				int[] hitCount = new int[2];

				if (edge.intersect(line, int1, int2, hitCount, 0)) {
					// add the first intersection unless it is already there
					if (hitCount[0] >= 1 && !intersections.contains(int1)) {
						intersections.add(int1);
					}

					// add the second intersection unless it is already there
					if ((hitCount[0] >= 2) && !intersections.contains(int2)) {
						intersections.add(int2);
					}
				}
			}
		}

		return true;
	} //collectIntersections

	/*
		Returns a value indicating where a critical point is with respect to a polygon in the x-y-plane (the
		objects z values are ignored).
	*/
	int classifyPoint(Point2D point, double marginExterior) {
		ArrayList<Vector3> polygon = new ArrayList<Vector3>();
		collectOutline(polygon, 16);

		if (closed) {
			// the outline polygon should be open :-)
			polygon.remove(polygon.size() - 1);
		}

		return Geometry.classifyPointInPolygon(polygon, new Vector3(point.x, point.y, 0.0), marginExterior);
	} //classifyPoint(point, precision)

	/*
		Converts this polyline into one made of line segments only; arcs are tessellated.
	*/
	ArcPolyline toPolygon() {
		// Arcs are tessellated with detail 16; the constructor recovers closure from the repeated
		// first point.
		ArrayList<Vector3> polyPoints1 = new ArrayList<Vector3>();
		ArcPolyline polygon;
		collectOutline(polyPoints1, 16);

		polygon = new ArcPolyline(polyPoints1);
		polygon.setOffset(offset);
		polygon.setNormal(normal);
		return polygon;
	} //toPolygon

	public void getEdges(ArrayList<Line> edges) {
		int count = edgeCount();
		for (int i = 0; i < count; i++) {
			Line edge = new Line();
			fillEdge(i, edge);
			edges.add(edge);
		}
	} //getEdges

	// computes the vertex that is closest to a point which is nearer than some threshold to
	// any vertex of the polyline
	public int nearestVertexIndex(Point2D point, double threshold) {
		// Returns -1 unless a vertex is strictly closer than threshold; on equal distances the
		// lower index wins.
		int nearestVertex = -1;
		double nearestDistanceP1 = 9.9999999E07;

		for (int i = 0; i < vertices.size(); i++) {
			double distance = point.distanceTo(vertices.get(i));

			if (distance < threshold && distance < nearestDistanceP1) {
				nearestVertex = i;
				nearestDistanceP1 = distance;
			}
		}

		return nearestVertex;
	} //nearestVertexIndex

	/*
		Finds the first edge hit by point; point is moved onto the edge.
	*/
	public int firstHitEdge(Point2D point, double precision) {
		// the function does not interpret the polyline's plane

		int eCount = edgeCount();
		Line edge = new Line();
		Vector3 projP = new Vector3();

		for (int i = 0; i < eCount; i++) {
			fillEdge(i, edge);

			// point is overwritten with the projection; it stays unchanged when no edge is hit.
			if (edge.projectPoint(new Vector3(point.x, point.y, 0), projP, precision)) {
				point.set(projP.x, projP.y);

				// a hit at the end of an edge counts for the following edge, if there is one
				if (point.distanceTo(new Point2D(edge.end.x, edge.end.y)) < precision) {
					// Example with 4 edges: a hit at the end of edge 3 returns 0 when closed and 3
					// when open.
					if (closed)
						return ++i % eCount;

					if (i < --eCount)
						return ++i;
				}

				return i;
			}
		}

		return -1; // failure
	} //firstHitEdge

	// removes zero-length edges and vertices between collinear line edges
	public void removeDegenerate() {
		for (int i = 0; i < vertices.size(); i++) {
			Vector3 vertexA = new Vector3(vertices.get(i).x, vertices.get(i).y, 0.);
			Vector3 vertexB = new Vector3(vertices.get((i + 1) % vertices.size()).x,
					vertices.get((i + 1) % vertices.size()).y, 0.);
			Vector3 vertexC = new Vector3(vertices.get((i + 2) % vertices.size()).x,
					vertices.get((i + 2) % vertices.size()).y, 0.);

			// min polylineSegmentA length:
			if (vertexA.distanceTo(vertexB) < 1e-06) {
				// Removing vertex i + 1 drops its bulge and keeps bulges[i]; i-- rechecks the same
				// i against its new neighbours.
				removeVertex(((i + 1) % vertices.size()));
				i--;
			}

			else if (bulges[i] == 0.) {
				Offset3 firstSideVector = vertexB.differenceTo(vertexA).normalized();

				// two consecutive line edges with the same direction: the vertex between them is superfluous
				if (bulges[(i + 1) % vertices.size()] == 0.) {
					Offset3 secondSideVector = vertexC.differenceTo(vertexB).normalized();

					// Directions must match within 1e-6 per component, so a vertex where the
					// polyline reverses is kept.
					if ((Math.abs(secondSideVector.x - firstSideVector.x) < 1e-06)
							&& (Math.abs(secondSideVector.y - firstSideVector.y) < 1e-06)) {
						removeVertex(((i + 1) % vertices.size()));
						i--;
					}
				}
			}
		}
	} //removeDegenerate

	/**
	 * bulges is copied at full length, spare capacity included.
	 */
	public void assignFrom(ArcPolyline other) {
		vertices.clear();
		bulges = new double[other.bulges.length];

		for (int i = 0; i < other.vertices.size(); ++i) {
			vertices.add(new Point2D(other.vertices.get(i)));
		}

		System.arraycopy(other.bulges, 0, bulges, 0, other.bulges.length);

		closed = other.closed;
		offset = other.offset;
		normal.copyFrom(other.normal);
	} //assignFrom

	// Returns whether index names an existing vertex; the bulge is not applied.
	public boolean checkIndex(int index, double bulge) {
		if (index >= 0 && index < vertices.size()) {
			double previousBulge = bulges[index];
			return true;
		}

		return false;
	} //checkIndex

	/*
		Computes the bounding box of an outline and accumulates it to the given bounding box.
		Returns false if the polyline has less than two vertices.
	*/
	public boolean accumulateBounds(BoundingBox bounds) {
		if (vertexCount() <= 1)
			return false;

		int edgeCount = edgeCount(), i;
		BoundingBox b1 = new BoundingBox();

		// uses all edges of the outline
		Line outlineEdge = new Line();

		for (i = 0; i < edgeCount; i++) {
			fillEdge(i, outlineEdge);
			outlineEdge.accumulateBounds(b1);
			bounds.union(b1);
		}

		return true;
	} //accumulateBounds

	public boolean touchesPoint(Vector3 pointWcs, double threshold) {
		Line edge = new Line();
		Vector3 projPointWcs = new Vector3();

		// Edges are tested in plane coordinates; offset and normal are not applied.
		for (int i = 0; i < edgeCount(); i++) {
			if (fillEdge(i, edge) && edge.projectPoint(pointWcs, projPointWcs, threshold))
				return true;
		}

		return false;
	} //touchesPoint

	public void translate(Offset3 shift) {
		for (int i = 0; i < vertices.size(); ++i) {
			Point2D v = vertices.get(i);
			v.x += shift.x;
			v.y += shift.y;
		}
	} //translate
} //ArcPolyline
