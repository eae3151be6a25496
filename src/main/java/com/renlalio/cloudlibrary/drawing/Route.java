/*
 * Keeps an ordered list of points as a polyline route, plus labels, and relates it to walls and
 * wires. A segment counts as lying on a wall when their directions are parallel (cross product
 * length under 0.001) and both segment ends project onto the wall within half its thickness.
 * computeBendNormal feeds buildOffsetPaths and buildPathsWithGap, and when mode is nonzero the two
 * side paths are joined into a closed outline for hit tests and bounds. findBridgePoint and
 * findAttachPoint return the stored point objects themselves, so adjustEnd moves the route by
 * writing into them. Several methods read points 0 and 1 and need at least two points.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

public class Route {
	
	/**
	 * Vertical extent above baseElevation, used in the wall elevation test and as the height of
	 * each created wire: 1500 + 300 = 1800.
	 */
	double maxLength = 1500 + 300;
	double baseElevation = 400;
	/**
	 * Distance of the outer path in buildPathsWithGap and the bendRadius of created wires;
	 * orientEnds spreads its points by this plus 200.
	 */
	double offset = 600;
	boolean flipped = false; // Reverses the side the bend normals point to.
	
	/**
	 * Route vertices in order; callers of findBridgePoint and findAttachPoint receive these same
	 * instances and may move them.
	 */
	public ArrayList<Vector3> points = new ArrayList<Vector3>();
	/**
	 * Each label is tied to a vertex through its joint field and is looked up by identity.
	 */
	ArrayList<Annotation> labels = new ArrayList<Annotation>();
	
	boolean closed = false;
	int selectedIndex = 0;
	int hasCover = 0;
	
	int mode; // 0: plain polyline; otherwise an offset outline is used.
	int sideFlags = 0; // Wall.setSideState: bit 1 or 2 for a locked side at the first or another point.
	
	Route()
	{
	}
	
	/**
	 * ArrayList.addAll copies references, so both routes share the same Vector3 instances and
	 * moving a point in one moves it in the other; closed, selectedIndex, hasCover and sideFlags
	 * keep their defaults.
	 */
	Route(Route route)
	{
		points.addAll(route.points);
		this.mode = route.mode;
		labels.addAll(route.labels);
		
		maxLength = route.maxLength;
		baseElevation = route.baseElevation;
		offset = route.offset;
		flipped = route.flipped;
	}
	
	/**
	 * Returns the wall under the first segment only when every segment lies along some enabled
	 * wall; one segment without a wall gives null, and so does a route with fewer than two points,
	 * since res stays null. With three points, both segments must match and the first one's wall
	 * is returned.
	 */
	Wall findCollidingComponent(ArrayList<Wall> walls)
	{
		Wall res = null;
		
		for (int i = 0; i < points.size() - 1; i++)
		{
			Vector3 p1 = points.get(i);
			Vector3 p2 = points.get(i + 1);
			Offset3 v = p2.differenceTo(p1);
			v = v.normalized();
			
			boolean found = false;
			for (int j = 0; j < walls.size(); j++)
			{
				Wall w = walls.get(j);
				if (!w.enabled)
				{
					continue;
				}
				
				Offset3 u = w.getDirection();
				if (u.cross(v).length() < 0.001)
				{
					// Both ends are dropped to the wall's base z before projecting; this writes
					// into the route's own points, so the new z remains after the call.
					p1.z = p2.z = w.start.z;
					
					// Project onto the line.
					Vector3 q1 = new Vector3();
					Vector3 q2 = new Vector3();
					if (w.projectPoint(p1, q1, w.thickness / 2.0) && w.projectPoint(p2, q2, w.thickness / 2.0))
					{
						// Only the first segment's match becomes the result; later segments just
						// have to match some wall.
						if (i == 0)
						{
							res = w;
						}
						found = true;
						break;
					}
				}
			}
			
			if (!found)
			{
				return null;
			}
		}
		
		return res;
	}
	
	/**
	 * Adds each wall that fitBetween accepts; the result is true when the list size equals the
	 * segment count, e.g. three points and two walls. The size includes anything already in
	 * collidingwalls, and a wall matching several segments is added once.
	 */
	boolean collectCollisions(ArrayList<Wall> allwalls, ArrayList<Wall> collidingwalls)
	{
		Vector3 q1 = new Vector3();
		Vector3 q2 = new Vector3();
		for (int i = 0; i < allwalls.size(); i++)
		{
			if (fitBetween(allwalls.get(i), q1, q2))
			{
				collidingwalls.add(allwalls.get(i));
			}
		}
		return collidingwalls.size() == points.size() - 1;
	}
	
	/**
	 * True when the wall's vertical span overlaps baseElevation to baseElevation + maxLength and
	 * some segment lies along it; q1 and q2 then receive that segment's projected ends. With base
	 * 400 and top 2200, a wall starting at z 2200 is rejected because the test uses <=, and one
	 * ending at z 400 is rejected by >=.
	 */
	boolean fitBetween(Wall w, Vector3 q1, Vector3 q2)
	{
		if (!w.enabled)
		{
			return false;
		}
		
		double z0 = w.start.z;
		double z1 = w.start.z + w.height;
		
		Offset3 u = w.getDirection();
		
		// Check elevation.
		if (baseElevation + maxLength <= z0 || baseElevation >= z1)
		{
			return false;
		}
		
		for (int i = 0; i < points.size() - 1; i++)
		{
			Vector3 p1 = points.get(i);
			Vector3 p2 = points.get(i + 1);
			Vector3 w1 = new Vector3();
			Vector3 w2 = new Vector3();
			
			Offset3 v = p2.differenceTo(p1);
			v = v.normalized();
			
			if (!(u.cross(v).length() < 0.001))
			{
				continue;
			}
			
			// Writes the wall's base z into the route points, as in findCollidingComponent.
			p1.z = p2.z = w.start.z;
			if (w.projectPoint(p1, w1, w.thickness / 2.0) && w.projectPoint(p2, w2, w.thickness / 2.0))
			{
				q1.copyFrom(w1);
				q2.copyFrom(w2);
				return true;
			}
		}
		
		return false;
	}
	
	void applyTransform(Matrix4 matrix)
	{
		for (int i = 0; i < points.size(); i++)
		{
			points.get(i).transform(matrix);
		}
	}
	
	/**
	 * End points get the unit perpendicular of their one segment. An inner point shifts both
	 * adjacent segments by their unit normals and intersects the two shifted lines; the vector
	 * from the point to the crossing is a miter, longer than 1 at sharp corners, so scaling it by
	 * a width keeps the outline that width from each segment. If Edge.intersect reports no
	 * crossing, the two normals are averaged.
	 */
	Offset3 computeBendNormal(int index)
	{
		if (index == 0 || index == points.size() - 1)
		{
			Offset3 bendNormal = null;
			if (index == 0)
			{
				bendNormal = points.get(1).differenceTo(points.get(0));
			}
			else if (index == points.size() - 1)
			{
				bendNormal = points.get(index).differenceTo(points.get(index - 1));
			}
			bendNormal = bendNormal.normalized().perpendicular();
			// The perpendicular is negated unless flipped is set, so both end and inner normals
			// share one side convention.
			if (!flipped)
			{
				bendNormal.set(-bendNormal.x, -bendNormal.y, -bendNormal.z);
			}
			return bendNormal;
		}
		
		Offset3 u = points.get(index).differenceTo(points.get(index - 1));
		Offset3 v = points.get(index + 1).differenceTo(points.get(index));
		Offset3 n1, n2;
		n1 = u.normalized();
		n2 = v.normalized();
		n1 = n1.perpendicular();
		n2 = n2.perpendicular();
		if (!flipped)
		{
			n1.set(-n1.x, -n1.y, -n1.z);
			n2.set(-n2.x, -n2.y, -n2.z);
		}
		
		Edge e1 = new Edge();
		Edge e2 = new Edge();
		Vector3 inx = new Vector3();
		Vector3 q1 = new Vector3();
		int br[] = new int[1];
		
		// Each shifted edge starts at the shifted corner and runs toward the neighbouring point,
		// so the crossing found lies next to the corner.
		e1.start = points.get(index).plus(n1);
		e1.end = points.get(index - 1).plus(n1);
		e2.start = points.get(index).plus(n2);
		e2.end = points.get(index + 1).plus(n2);
		if (e1.intersect(e2, inx, q1, br, 3))
		{
			return inx.differenceTo(points.get(index));
		}
		else
		{
			return new Offset3((n1.x + n2.x) / 2, (n1.y + n2.y) / 2, (n1.z + n2.z) / 2);
		}
	}
	
	/**
	 * Appends two paths on opposite sides at half of unit each, e.g. unit 120 puts each path 60
	 * away; p1 lies against the bend normal and p2 along it.
	 */
	void buildOffsetPaths(double unit, ArrayList<Vector3> p1, ArrayList<Vector3> p2)
	{
		double offt = unit / 2.0;
		for (int i = 0; i < points.size(); i++)
		{
			Offset3 bn = computeBendNormal(i);
			Vector3 q = points.get(i);
			p1.add(q.minus(bn.scaled(offt)));
			p2.add(q.plus(bn.scaled(offt)));
		}
	}
	
	/**
	 * Asymmetric outline: p1 lies offset along the bend normal, p2 lies unit / 2 + gap against it;
	 * with the callers' 120 and 10 that is 600 by default on one side and 70 on the other. Always
	 * returns true.
	 */
	boolean buildPathsWithGap(double unit, double gap, ArrayList<Vector3> p1, ArrayList<Vector3> p2)
	{
		double wJump = offset;
		double wBond = unit / 2.0 + gap;
		for (int i = 0; i < points.size(); i++)
		{
			Offset3 bn = computeBendNormal(i);
			Vector3 q = points.get(i);
			p2.add(q.minus(bn.scaled(wBond)));
			p1.add(q.plus(bn.scaled(wJump)));
		}
		return true;
	}
	
	// Computes two points on either side of the route's first point,
	// ordered according to the flip state.
	void orientEnds(Vector3 w1, Vector3 w2)
	{
		// Points lie offset + 200 from point 0 along the first segment's perpendicular, 800 with
		// the default offset, flattened to z 0; they are swapped when the side test for w1 differs
		// from flipped.
		Offset3 u = points.get(1).differenceTo(points.get(0)).normalized();
		Offset3 w = u.perpendicular();
		w1.copyFrom(points.get(0).plus(w.scaled(offset + 200)));
		w2.copyFrom(points.get(0).minus(w.scaled(offset + 200)));
		w2.z = 0;
		w1.z = 0;
		
		if (Geometry.isOnNegativeSide(points.get(0), u, w1) != flipped)
		{
			Vector3 e = new Vector3(w2);
			w2.copyFrom(w1);
			w1.copyFrom(e);
		}
	}

	// Add a wire for each segment of the route.
	public void createWires(ArrayList<Wire> wires)
	{
		// Each wire sits at its segment's midpoint with the segment's length, faces the segment's
		// perpendicular, is maxLength tall at baseElevation, and keeps a back reference to this
		// route, which routeAround and adjustEnd use to pick out its wires; fewer than two points
		// give no wires.
		for (int i = 0; i < points.size() - 1; i++)
		{
			Offset3 u;
			Vector3 q = Geometry.midpoint(points.get(i), points.get(i + 1));
			u = points.get(i + 1).differenceTo(points.get(i));
			double il = u.length();
			u = u.normalized();
			u = u.perpendicular();
			Wire w = new Wire(q, il, u, maxLength, Wire.TYPE_WIRE, 1, baseElevation, 1);
			w.bendRadius = offset;
			w.route = this;
			wires.add(w);
		}
	}
	
	/**
	 * Duplicates are not checked, so find and remove act only on the first label for a vertex.
	 */
	public Annotation addLabel(String label, int lineType, Vector3 offset)
	{
		Annotation info = new Annotation(lineType, label, offset);
		labels.add(info);
		return info;
	}
	
	public boolean removeLabelFor(Vertex vertex)
	{
		Annotation label = findLabelFor(vertex);
		if (label != null)
		{
			labels.remove(label);
			return true;
		}
		return false;
	}
	
	public Annotation findLabelFor(Vertex vertex)
	{
		for (int i = 0; i < labels.size(); i++)
		{
			Annotation l = labels.get(i);
			if (l.joint == vertex)
			{
				return l;
			}
		}
		return null;
	}
	
	// Build a list of edges of the route, sorted by increasing length.
	public void collectSegmentsSorted(ArrayList<Edge> res)
	{
		// The index advances inside the Edge constructor call through ++i, so each edge joins
		// points i and i + 1. Each edge goes before the first longer one, so equal lengths keep
		// route order: lengths 5, 3, 5 end as 3, the first 5, then the second 5. res is not
		// cleared first.
		for(int i = 0; i < points.size() - 1; )
		{
			Edge e = new Edge(points.get(i), points.get(++i));
			double l = e.length();
			int j = 0;
			for (j = 0; j < res.size(); j++)
			{
				if (res.get(j).length() > l)
				{
					break;
				}
			}
			res.add(j, e);
		}
	}
	
	/**
	 * Collects walls under any segment first, then picks the segment that borm1 hits. In plain
	 * mode segments are tried shortest first and the first that projects borm1 within tolerance
	 * wins, with borm2 handed to projectPoint as the output point. The wall returned is a
	 * colliding one whose bridge point is at an end of that segment.
	 */
	public Wall findHitWall(Vector3 borm1, Vector3 borm2, double tolerance, ArrayList<Wall> walls)
	{
		ArrayList<Wall> collide = new ArrayList<Wall>();
		collectCollisions(walls, collide);
		
		if (mode == 0)
		{
			ArrayList<Edge> segments = new ArrayList<Edge>();
			collectSegmentsSorted(segments);
			for (int i = 0; i < segments.size(); i++)
			{
				Edge e = segments.get(i);
				if (e.projectPoint(borm1, borm2, tolerance))
				{
					return findComponentNear(collide, e);
				}
			}
		}
		else
		{
			ArrayList<Vector3> p1 = new ArrayList<Vector3>();
			ArrayList<Vector3> p2 = new ArrayList<Vector3>();
			// Ring order is p1 forward then p2 backward, so the polygon walks down one side and
			// back up the other.
			if (buildPathsWithGap(120.0, 10.0, p1, p2))
			{
				// Close the outline by appending the second path in reverse.
				for (int i = p2.size() - 1; i >= 0; i--)
					p1.add(p2.get(i));
				Vector3[] polyg = new Vector3[p1.size()];
				p1.toArray(polyg);

				int pos = 
						Geometry.classifyPointAgainstRing(polyg, p1.size(), borm1, 100.0);
				// Only a positive classification goes on; zero or negative ends in null.
				if (pos > 0)
				{
					// Find the closest segment and the foot point on it.
					Vector3 imageQ = new Vector3();
					int matchIndex = -1;
					// Starts at 1e6, so a foot farther than that is never chosen; only segments
					// for which the helper returns 1 take part.
					double bestMatchDist = 1e6;
					for (int k = 0; k < points.size() - 1; k++)
					{
						double[] bestMatchDistk = new double[1];
						if (Geometry.distanceToLineWithFoot(
								borm1, points.get(k), points.get(k + 1), 
								bestMatchDistk, imageQ) == 1 && bestMatchDistk[0] < bestMatchDist)
						{
							matchIndex = k;
							bestMatchDist = bestMatchDistk[0];
							// borm2 follows the best foot so far, so it ends as the nearest one.
							borm2.copyFrom(imageQ);
						}
					}

					if (matchIndex >= 0)
					{
						return findComponentNear(collide, new Edge(points.get(matchIndex), points.get(matchIndex + 1)));
					}
					else
					{
						ArrayList<Edge> segments = new ArrayList<Edge>();
						collectSegmentsSorted(segments);
						for (int i = 0; i < segments.size(); i++)
						{
							Edge e = segments.get(i);
							if (e.projectPoint(borm1, borm2, tolerance))
							{
								return findComponentNear(collide, e);
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first listed wall whose bridge point lies within 1 of either end of the edge;
	 * list order decides when several qualify.
	 */
	private Wall findComponentNear(ArrayList<Wall> walls, Edge e) {
		for (int i = 0; i < walls.size(); i++)
		{
			Wall wi = walls.get(i);
			Vector3 bp = findBridgePoint(wi);
			if (bp == null)
			{
				continue;
			}
			if (e.start.distanceTo(bp) < 1.0 || e.end.distanceTo(bp) < 1.0)
			{
				return wi;
			}
		}
		return null;
	}
	
	/**
	 * Works only on three-point routes and then always returns true. The middle point moves to
	 * routingWire; for each wall at the vertex, the end whose segment is more parallel to that
	 * wall is rebuilt from the kept segment vector. If the wall is shorter than that segment plus
	 * half its thickness, the vector shrinks to (length - thickness) / 2: length 1000, thickness
	 * 200, segment 1000 gives 400. Each edge of the vertex must be a Wall for the cast.
	 */
	boolean routeAround(Vertex vertex, Vector3 offset, Vector3 routingWire)
	{
		if (points.size() != 3)
		{
			return false;
		}
		
		// Edge vectors at the middle point.
		Offset3 u = points.get(1).differenceTo(points.get(0));
		Offset3 v = points.get(1).differenceTo(points.get(2));
		
		Offset3 u0 = u.normalized();
		Offset3 v0 = v.normalized();
		
		// Done after u and v are taken, so the ends keep the segment vectors from before the move.
		points.get(1).copyFrom(routingWire);
		
		for (int i = 0; i < vertex.edges.size(); i++)
		{
			Wall w = (Wall) vertex.edges.get(i);
			
			// Pick the edge that is more parallel to the wall.
			Vector3 p = null;
			double al = 0;
			if (u0.cross(w.getDirection()).length() < v0.cross(w.getDirection()).length())
			{
				double h = w.length();
				if (h < u.length() + w.thickness / 2.0)
				{
					// The shortened u stays in place for the rest of the loop, so later walls
					// compare against it.
					u = u.scaled((h - w.thickness) / 2.0 / u.length());
				}
				points.get(0).copyFrom(routingWire.minus(u));
				al = u.length();
				p = Geometry.midpoint(points.get(0), points.get(1));
			}
			else
			{
				double h = w.length();
				if (h < v.length() + w.thickness / 2.0)
				{
					v = v.scaled((h - w.thickness) / 2.0 / v.length());
				}
				points.get(2).copyFrom(routingWire.minus(v));
				al = v.length();
				p = Geometry.midpoint(points.get(2), points.get(1));
			}
			
			// Update this route's wires on the wall.
			for (int j = 0; j < w.openings.size(); j++)
			{
				Wire wj = w.openings.get(j);
				if (wj.type == Wire.TYPE_WIRE && wj.route == this)
				{
					wj.anchor.set(p.x, p.y, wj.anchor.z);
					wj.length = al;
				}
			}
		}
		
		return true;
	}

	/**
	 * Moves this route's leg on a wall whose end went from oldEnd to newEnd. The attach point is
	 * the route point at a wall end, found on the moved copy if the old wall has none; the bridge
	 * point is then placed l1 from it along the new wall direction. False when either point is
	 * missing.
	 */
	public boolean adjustEnd(Wall wall, Vector3 oldEnd, Vector3 newEnd) {
		Vector3 ap = findAttachPoint(wall);
		if (ap == null)
		{
			// Try a copy of the wall with the moved end.
			Wall copy = wall.copyWall();
			if (copy.start.distanceTo(oldEnd) < 1.0)
			{
				copy.start.copyFrom(newEnd);
			}
			else
			{
				copy.end.copyFrom(newEnd);
			}
			
			ap = findAttachPoint(copy);
			if (ap == null)
			{
				return false;
			}
		}
		
		Vector3 bp = findBridgePoint(wall);
		if (bp == null)
		{
			return false;
		}
		
		// Readjust length.
		double l1 = ap.distanceTo(bp);
		// Unit direction from attach point to bridge point before the move, used below to keep the
		// bridge on the same side.
		Offset3 w1 = bp.differenceTo(ap).normalized();
		
		// Move the attach point if it sits at the old end.
		if (ap.distanceTo(oldEnd) < 1.0)
		{
			ap.copyFrom(newEnd);
		}
		
		// Direction of the wall after the move.
		Offset3 w2 = null;
		if (wall.start.distanceTo(oldEnd) < 1.0)
		{
			w2 = wall.end.differenceTo(newEnd).normalized();
		}
		else
		{
			w2 = newEnd.differenceTo(wall.start).normalized();
		}
		
		// Length of the wall after the move.
		double l2;
		if (oldEnd.distanceTo(wall.start) < 1.0)
		{
			l2 = newEnd.distanceTo(wall.end);
		}
		else
		{
			l2 = newEnd.distanceTo(wall.start);
		}
		
		// If the leg is longer than the new wall, it is cut to 105 short of it, or set to 65 when
		// that is negative: l2 = 80 gives -25, then 65.
		if (l1 > l2)
		{
			l1 = l2 - 105.0;
			if (l1 < 0)
			{
				l1 = 65.0;
			}
		}
		
		// Ok, reposition.
		if (w1.dot(w2) > 0)
		{
			// Both branches make w2 run from the wall's new start to its new end, so the dot
			// product's sign keeps the bridge on its previous side of the attach point.
			bp.copyFrom(ap.plus(w2.scaled(l1)));
		}
		else
		{
			bp.copyFrom(ap.minus(w2.scaled(l1)));
		}
		
		// Update this route's wires on the wall.
		for (int i = 0; i < wall.openings.size(); i++)
		{
			Wire wi = wall.openings.get(i);
			if (wi.type == Wire.TYPE_WIRE && wi.route == this)
			{
				// The anchor keeps its own z; only its plan position follows the leg's midpoint.
				Vector3 qi = Geometry.midpoint(bp, ap);
				wi.anchor.set(qi.x, qi.y, wi.anchor.z);
				wi.length = bp.distanceTo(ap);
			}
		}
		
		return true;
	}
	
	// Finds a route point away from the wall's ends
	// that lies along the wall.
	
	public Vector3 findBridgePoint(Wall wall)
	{
		// Points within 1 of either wall end are skipped so an attach point is not returned, and
		// the projection uses a fixed tolerance of 60 rather than the wall thickness.
		for (int i = 0; i < points.size(); i++)
		{
			Vector3 p = points.get(i);
			if (p.distanceTo(wall.start) <= 1.0 || p.distanceTo(wall.end) <= 1.0)
			{
				continue;
			}
			
			if (wall.projectPoint(p, new Vector3(), 60.0))
			{
				return p;
			}
		}
		
		return null;
	}

	public Vector3 findAttachPoint(Wall wall) {
		// First route point, in route order, within 1 of either wall end; returns the stored
		// instance.
		for (int i = 0; i < points.size(); i++)
		{
			Vector3 p = points.get(i);
			if (p.distanceTo(wall.start) < 1.0 || p.distanceTo(wall.end) < 1.0)
			{
				return p;
			}
		}
		
		return null;
	}

	/**
	 * The route point nearest to the given point.
	 */
	Vector3 pointAt(Vector3 anchor) {
		// Compares plan distances only; the strict test keeps the earlier point on ties, and an
		// empty route gives null.
		Vector3 nearest = null;
		for (int i = 0; i < points.size(); i++)
		{
			if (nearest == null || points.get(i).distanceXY(anchor) < nearest.distanceXY(anchor))
				nearest = points.get(i);
		}
		return nearest;
	}

	/**
	 * Grows region to cover the route: the points themselves in plain mode, otherwise the closed
	 * gap outline built as in findHitWall.
	 */
	public void drawRoute(BoundingBox region) {
		if (mode == 0)
		{
			for (int i = 0; i < points.size(); i++)
			{
				region.expandTo(points.get(i));
			}
		}
		else
		{
			ArrayList<Vector3> p1 = new ArrayList<Vector3>();
			ArrayList<Vector3> p2 = new ArrayList<Vector3>();
			if (buildPathsWithGap(120.0, 10.0, p1, p2))
			{
				for (int i = p2.size() - 1; i >= 0; i--)
				{
					p1.add(p2.get(i));
				}
				for (int i = 0; i < p1.size(); i++)
				{
					Vector3 p = p1.get(i);
					region.expandTo(p);
				}
			}
		}
	}
}
