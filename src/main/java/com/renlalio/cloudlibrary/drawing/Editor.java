/*
 * Holds every part of one floor plan in parallel lists, together with the current pick, and turns
 * sketched walls into a compiled room. The activity calls cleanUp to merge and square the walls,
 * then buildRoom to trace the ring and compile its header. rebuild links walls at shared joints
 * and gives every info mark a fresh joint, while measure and onRendered read the resulting
 * outline. The picked fields are read back by the activity after Snapper runs, and clearSelection
 * empties them all at once; reset calls it too.
 */
package com.renlalio.cloudlibrary.drawing;

import java.util.ArrayList;

/**
 * The floor-plan document: walls with their openings, pillars, girders, corner windows, furniture
 * and info marks, the room outline once it is built, and what is picked under the finger.
 */
public class Editor {
	/** Distance within which WallMerger merges sketched walls and joints, and shorter walls go. */
	static final double MERGE_TOLERANCE = 200.0;

	DrawRoomActivity context;
	ZoomController zoomData;

	/**
	 * Walls are replaced wholesale by cleanUp, so code holding a wall can find it gone from this
	 * list afterwards.
	 */
	ArrayList<Wall> walls = new ArrayList<Wall>();
	ArrayList<Wire> wires = new ArrayList<Wire>();
	ArrayList<DockZone> pillars = new ArrayList<DockZone>();
	ArrayList<Route> cornerWindows = new ArrayList<Route>();
	ArrayList<Girder> girders = new ArrayList<Girder>();
	ArrayList<FurnModel> furns = new ArrayList<FurnModel>();
	ArrayList<Annotation> infos = new ArrayList<Annotation>();
	ArrayList<ItemSpec> matchList = new ArrayList<ItemSpec>();
	String matchSource = "";
	int matchState = 0;
	Adjustment compass = null;

	int workMode = 0;
	int roomType = 0;
	/**
	 * Defaults to 2800 and keeps its value through reset.
	 */
	double roomHeight = 2800;

	/** The compiled room header, null while no room is built. */
	RoomHeader room = null;
	/** The room's own ring of walls and the ring on the far side of them. */
	Outline outline = null;
	Outline innerOutline = null;

	// what Snapper picked
	int pickState = 0;
	Vector3 pickPoint = new Vector3();
	Wall pickedWall;
	Wire pickedDoor;
	Handle pickedHandle;
	DockZone pickedPillar;
	Route pickedCornerWindow;
	Girder pickedGirder;
	FurnModel pickedFurniture;
	Vertex pickedVertex;
	VertexOwner vertexOwner;
	Annotation vertexOwnerData;

	/** The part an info joint belongs to (a wall, opening, pillar, ..., or this plan) and the info. */
	static class VertexOwner {
		Object part;
		Annotation data;

		VertexOwner(Object part, Annotation data) {
			this.part = part;
			this.data = data;
		}
	}

	public Editor(DrawRoomActivity context, ZoomController zoomData) {
		this.context = context;
		this.zoomData = zoomData;
	}

	/**
	 * Empties every list and the compiled state; workMode, roomType and roomHeight keep their
	 * values.
	 */
	void reset() {
		walls.clear();
		wires.clear();
		pillars.clear();
		cornerWindows.clear();
		girders.clear();
		furns.clear();
		infos.clear();
		matchList.clear();
		matchSource = "";
		matchState = 0;
		compass = null;
		room = null;
		outline = null;
		innerOutline = null;
		clearSelection();
	}

	void clearSelection() {
		pickState = 0;
		pickedWall = null;
		pickedDoor = null;
		pickedHandle = null;
		pickedPillar = null;
		pickedCornerWindow = null;
		pickedGirder = null;
		pickedFurniture = null;
		pickedVertex = null;
		vertexOwner = null;
		vertexOwnerData = null;
	}

	/**
	 * Joins the walls at shared joints (each joint keeps its walls in angular order), gives every
	 * info mark a joint at its own point, and with sides rebuilds the wall sides.
	 */
	void rebuild(boolean sides) {
		// The graph is built over a copy of the list, so the graph's work does not change the
		// order of walls.
		PlanarGraph graph = new PlanarGraph(new ArrayList<Edge>(walls));
		graph.collapseDangling(false);
		for (VertexOwner owner : infoOwners()) {
			// Every call makes a new joint for each info mark, so joints kept from an earlier call
			// are no longer found by findVertexOwner; the joint's position is the mark's origin
			// object itself, so moving the joint moves the mark.
			owner.data.joint = new Vertex(owner.data.origin);
			owner.data.joint.position = owner.data.origin;
		}
		if (sides)
			for (Wall wall : walls)
				wall.rebuildSides(this);
	}

	/**
	 * Clears the joints and face links of the walls, so they can be traced again.
	 */
	void prepareWalls() {
		// All joints, face chains and marks are cleared before a trace.
		for (Wall wall : walls) {
			wall.startJoint = null;
			wall.endJoint = null;
			wall.leftChain = null;
			wall.rightChain = null;
			wall.mark = 0;
		}
	}

	/**
	 * Tidies the sketched walls (WallMerger: overlaps merged, joints welded, crossings split, short
	 * pieces dropped), squares the walls near an axis and hangs the openings on their walls again.
	 */
	void cleanUp() {
		// WallMerger writes the result into merged, and walls is then refilled from it.
		ArrayList<Wall> merged = new ArrayList<Wall>();
		new WallMerger(walls, wires, pillars, MERGE_TOLERANCE).mergeWalls(merged);
		walls.clear();
		for (Wall wall : merged) {
			// WallMerger may leave welded walls sharing one point object; each wall keeps its own
			wall.start = new Vector3(wall.start);
			wall.end = new Vector3(wall.end);
			walls.add(wall);
		}
		// Only joints are rebuilt here; sides are left to the caller, as afterEdit does after
		// buildRoom.
		rebuild(false);
		WallMerger.alignWalls(walls);
		new ModelCompiler(this).relinkEdges();
	}

	/**
	 * Traces the room's ring of walls and compiles its header into room; room stays null when the
	 * walls do not close one ring.
	 */
	void buildRoom() {
		// room is cleared first, so a failed trace leaves it null while outline and innerOutline
		// keep the previous ring.
		room = null;
		ModelCompiler compiler = new ModelCompiler(this);
		compiler.setClassId(roomType);
		if (!compiler.splitRings())
			return;
		outline = compiler.mainRing;
		innerOutline = compiler.auxRing;
		compiler.relinkEdges();
		// Sides are rebuilt against the new outline before the model is compiled; room is set only
		// when buildModel succeeds.
		for (Wall wall : walls)
			wall.rebuildSides(this);
		if (compiler.buildModel())
			room = compiler.header;
	}

	/**
	 * The length a wall's sides add up to: its face on the room side once the room is built, else
	 * the wall itself.
	 */
	double measure(Wall wall) {
		// Falls back to the wall's own length when there is no outline or no side of the wall lies
		// on it.
		Line face = new Line();
		if (outline != null && wall.fitSide(outline, face))
			return face.length();
		return wall.length();
	}

	/**
	 * Matches by identity across every part's info list; it returns null for a joint that belongs
	 * to no info mark, such as a wall joint.
	 */
	VertexOwner findVertexOwner(Vertex joint) {
		for (VertexOwner owner : infoOwners())
			if (owner.data.joint == joint)
				return owner;
		return null;
	}

	/** Every info mark of the plan with the part it belongs to. */
	private ArrayList<VertexOwner> infoOwners() {
		// The plan's own infos come first, with the Editor itself as their owner.
		ArrayList<VertexOwner> owners = new ArrayList<VertexOwner>();
		addOwners(owners, this, infos);
		for (Wall wall : walls)
			addOwners(owners, wall, wall.labels);
		for (Wire wire : wires)
			addOwners(owners, wire, wire.labels);
		for (DockZone pillar : pillars)
			addOwners(owners, pillar, pillar.markers);
		for (Route route : cornerWindows)
			addOwners(owners, route, route.labels);
		for (Girder girder : girders)
			addOwners(owners, girder, girder.infos);
		for (FurnModel furn : furns)
			addOwners(owners, furn, furn.infos);
		return owners;
	}

	private static void addOwners(ArrayList<VertexOwner> owners, Object part, ArrayList<Annotation> list) {
		for (Annotation info : list)
			owners.add(new VertexOwner(part, info));
	}

	/**
	 * Draws the plan over the grid: wall sides with their sizes, pillars, girders, furniture and
	 * the info marks.
	 */
	void onRendered(ShapeRenderer renderer) {
		// ensureSides runs before drawing, and the sides of pickedWall are drawn highlighted.
		for (Wall wall : walls) {
			wall.ensureSides(this);
			for (Handle side : wall.parts)
				side.draw(renderer, DrawRoomSettings.colorDarkGray, 0, side.owner == pickedWall, true);
		}
		for (DockZone pillar : pillars)
			renderer.drawPolygon(pillar.outline, DrawRoomSettings.colorGray96, 0, true);
		for (Girder girder : girders)
			renderer.drawPolyline(girder.corners(), 5);
		for (FurnModel furn : furns)
			furn.draw(renderer, DrawRoomSettings.colorBlue, furn == pickedFurniture, context);
		DrawingUtil.drawInfoLabels(infos, zoomData, renderer);
	}
}
