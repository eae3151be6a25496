/*
 * Runs the floor-plan editor for one room. onCreate builds the ZoomController, GridLayer, Editor
 * and ShapeRenderer, and loads the room's plan file when it exists; PlanView draws the renderer's
 * buffer and sends every touch to onPlanTouch. A single finger picks on down, starts a drag once
 * it has moved PICK_PIXELS worth of world units, and on lift either sets furniture down again or
 * runs afterEdit, which merges the walls and compiles the room again; two fingers hand the gesture
 * to the zoom controller. Keyboard and meter input arrive through onSubmit, and dialog picks
 * arrive through the three main-looper handlers. save writes the XML plan, a JPEG of the render
 * and the compiled room, then records the plan in the room list.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnection;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothHelper;
import com.renlalio.cloudlibrary.customview.KeyboardHelper;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import permissions.dispatcher.PermissionRequest;

/**
 * The floor-plan drawing screen of one room (extras "customer" and "room"; the plan is the room's
 * .xtd file). One finger picks and drags parts or sketches walls, two fingers zoom and pan; the
 * stages, openings and furniture come from the grid dialogs, lengths and notes from the measuring
 * keyboard.
 */
public class DrawRoomActivity extends BaseActivity implements KeyboardHelper.KeyboardCallback, InputValidator {

	/** Screen size in pixels; ShapeRenderer sizes its buffer by it. */
	static int screenWidth;
	static int screenHeight;

	/** Whether the plan's sizes were confirmed (GeneralSet IsSure in the project file). */
	int isSure = 0;

	/**
	 * Decoded from resources once in onCreate, before the layout is set.
	 */
	Bitmap activeMarker;
	Bitmap inactiveMarker;
	Bitmap moveIcon;

	/**
	 * setStage and afterEdit set mode back to 0, and pick sets it to 3 whenever the Editor reports
	 * a pick.
	 */
	EditState editState = new EditState();

	/** The current editing mode; 3 moves the picked part. */
	static class EditState {
		int mode = 0;
	}

	/** The work modes, one per row of R.array.draw_stages. */
	static final int STAGE_WALLS = 0;
	/**
	 * With this stage the add button opens the furniture catalog instead of the opening picker;
	 * stage 1, the openings, has no constant of its own.
	 */
	static final int STAGE_FURNITURE = 2;

	/**
	 * setStage indexes this array and STAGE_TIPS by the stage number, so both must have an entry
	 * for every stage, and a larger stage throws.
	 */
	private static final String[] STAGE_TOOLTIPS = {PreferenceKeys.drawRoomShowTooltip1,
			PreferenceKeys.drawRoomShowTooltip2, PreferenceKeys.drawRoomShowTooltip3};
	private static final int[] STAGE_TIPS = {R.string.draw_tip_walls, R.string.draw_tip_openings,
			R.string.draw_tip_furniture};

	/** How near a part must be to be picked, and how far a finger goes before it drags, in pixels. */
	private static final int PICK_PIXELS = 30;

	/** Asks the system to switch Bluetooth on for the meter. */
	private static final int REQUEST_ENABLE_BLUETOOTH = 20;

	/** The largest gap furniture closes to stand against a wall. */
	private static final double FURNITURE_GAP = 1000;

	/**
	 * Both come from intent extras in onCreate and must be present; the customer's id and temp
	 * flag choose the storage folder.
	 */
	Customer customer;
	RoomBean room;
	/** The plan as the room stores it ("/room_id/file") and as a file. */
	String plan;
	/**
	 * save also writes planPath + ".jpg" beside it, and a ".xoc" file made by replacing the last
	 * four characters.
	 */
	String planPath;

	ZoomController zoom;
	GridLayer grid;
	Editor editor;
	/**
	 * Draws into its own buffer bitmap; PlanView and save both call render() before they read
	 * buffer.
	 */
	ShapeRenderer renderer;
	PlanView planView;
	KeyboardHelper keyboard;
	/**
	 * Made on the first showStages and reused afterwards, with its selection refreshed.
	 */
	StageSelectDialog stageDialog;
	ItemPickerDialog itemPicker;
	/**
	 * Set by the keyboard's mode switch; when true, onSubmit picks the next wall around after each
	 * length.
	 */
	boolean autoMode = false;

	/**
	 * Reused for every pick; pick calls reset(p) before it fills the snapper again.
	 */
	private final Snapper snapper = new Snapper();
	/**
	 * Passed to DrawingUtil.loadModels each time furniture is opened or added.
	 */
	private final HashMap<Integer, DrawingModel> models = new HashMap<Integer, DrawingModel>();
	/**
	 * World point of the last ACTION_DOWN; the drag threshold and the start of the first sketched
	 * wall are measured from it.
	 */
	private Vector3 downPoint;
	/**
	 * World and screen position of the previous handled event; drag takes its world delta and its
	 * pan delta from them.
	 */
	private Vector3 lastPoint;
	private Point lastTouch;
	/**
	 * Becomes true once the finger leaves the pick radius and stays true until the next down or a
	 * second finger.
	 */
	private boolean dragging;
	/**
	 * Set when a drag changed the wall geometry, so that ACTION_UP runs afterEdit.
	 */
	private boolean reshaped;
	/** The wall being sketched and the direction it follows. */
	private Wall sketch;
	/**
	 * Both are null while no wall is being sketched; a second finger or a lift sets them back to
	 * null.
	 */
	private DirectionTracker tracker;

	/** Picks of ItemPickerDialog: the opening presets. */
	final Handler itemHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the index of the chosen preset and goes to addOpening unchanged.
			addOpening(msg.arg1);
		}
	};

	/** The meter's readings (mm) go into the keyboard, which submits them. */
	final Handler meterHandler = new Handler(Looper.getMainLooper(), msg -> {
		// Only MSG_DATA is used; every other message is consumed without effect because the
		// callback returns true.
		if (msg.what == BluetoothConnection.MSG_DATA)
			keyboard.postText((String) msg.obj);
		return true;
	});

	/** Picks of StageSelectDialog: a stage, or the exit row, which saves and closes the screen. */
	final Handler stageHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The exit row saves before finishing, so leaving through the dialog always writes the
			// plan.
			if (msg.what == DrawConstants.WHAT_LAST_STAGE) {
				save();
				setResult(RESULT_OK);
				finish();
			} else {
				setStage(msg.arg1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// These statics must be set before the ShapeRenderer below is constructed.
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		PreferenceStore.getInstance().putInt(PreferenceKeys.screenDensityDpi, metrics.densityDpi);
		activeMarker = BitmapFactory.decodeResource(getResources(), R.drawable.draw_marker_active);
		inactiveMarker = BitmapFactory.decodeResource(getResources(), R.drawable.draw_marker);
		moveIcon = BitmapFactory.decodeResource(getResources(), R.drawable.draw_move);
		setContentView(R.layout.activity_draw_room);

		// The zoom starts with the whole screen as its bounds; PlanView.onSizeChanged replaces
		// them with the view's real size once it is laid out.
		zoom = new ZoomController(new Rect(0, 0, screenWidth, screenHeight));
		grid = new GridLayer();
		// The Editor is made before the renderer, which takes it as an argument.
		editor = new Editor(this, zoom);
		renderer = new ShapeRenderer(grid, zoom, editor);
		planView = new PlanView(this);
		((FrameLayout) findViewById(R.id.layout_plan)).addView(planView);
		keyboard = new KeyboardHelper(this);
		keyboard.setCallback(this);
		itemPicker = new ItemPickerDialog(this, itemHandler, R.array.draw_opening_names, R.array.draw_opening_icons);

		findViewById(R.id.btn_draw_stage).setOnClickListener(v -> showStages());
		// In the furniture stage the button opens the catalog; in every other stage it opens the
		// opening presets.
		findViewById(R.id.btn_draw_add).setOnClickListener(v -> {
			if (editor.workMode == STAGE_FURNITURE)
				showFurniture();
			else
				itemPicker.show();
		});
		findViewById(R.id.btn_draw_zoom_in).setOnClickListener(v -> zoom.zoomStep(true, planView));
		findViewById(R.id.btn_draw_zoom_out).setOnClickListener(v -> zoom.zoomStep(false, planView));
		findViewById(R.id.btn_draw_zoom_fit).setOnClickListener(v -> fitPlan());
		findViewById(R.id.btn_draw_input).setOnClickListener(v -> {
			keyboard.showKeyboard();
			showTooltip(PreferenceKeys.drawRoomShowTooltip4, R.string.draw_tip_keyboard);
		});
		findViewById(R.id.btn_draw_save).setOnClickListener(v -> save());
		findViewById(R.id.btn_draw_meters).setOnClickListener(v ->
				BluetoothHelper.startScan(meterHandler, false, REQUEST_ENABLE_BLUETOOTH));
		findViewById(R.id.btn_draw_measure).setOnClickListener(v -> BluetoothHelper.sendE1Command());

		customer = (Customer) getIntent().getSerializableExtra("customer");
		room = (RoomBean) getIntent().getSerializableExtra("room");
		plan = planResource();
		planPath = StoragePaths.toAbsolutePath(plan, customer.getCid(), customer.isTemp());
		// Only a new plan takes its room type from the RoomBean, whose string must parse as an
		// integer.
		if (new File(planPath).exists())
			open();
		else
			editor.roomType = Integer.parseInt(room.getRoom_type());
		// Runs after loading, so the starting stage shows its tip and the selection starts empty.
		setStage(editor.workMode);
		// Permission results come back through onRequestPermissionsResult to LocationPermissions.
		LocationPermissions.checkAndRequest(this);
	}

	/** The meter connects whenever the screen is shown and is let go when it is left. */
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the screen reconnects the meter to meterHandler.
		BluetoothHelper.reconnect(meterHandler, REQUEST_ENABLE_BLUETOOTH);
	}

	@Override
	protected void onPause() {
		BluetoothHelper.clearHandler();
		BluetoothHelper.stopScan();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		BluetoothHelper.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The meter reconnects only when Bluetooth was switched on from the request sent by
		// startScan or reconnect.
		if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK)
			BluetoothHelper.reconnect(meterHandler, REQUEST_ENABLE_BLUETOOTH);
	}

	/** The room's plan as a stored resource path ("/room_id/file"), a new one if it has none. */
	private String planResource() {
		// The first resource that is an .xtd file and is not marked deleted wins; with none, room
		// id 7 gives "/7/7.xtd".
		for (RoomResourceBean resource : room.getResource())
			if (DrawingUtil.isXtdFile(resource.getPath(), false) && !resource.isDelete())
				return resource.getPath();
		return "/" + room.getRoom_id() + "/" + room.getRoom_id() + ".xtd";
	}

	/** Reads the plan; a file that is not XML is one of the old, encoded format. */
	void open() {
		ProjectIO io = new ProjectIO(editor);
		try {
			// The first attempt reads XML; any exception leads to a second attempt with the
			// old-format flag, and a failure there propagates out of open.
			io.load(planPath, false);
		} catch (Exception e) {
			io.load(planPath, true);
		}
		// Models are loaded before updateFrom, so each piece has its model data when it is
		// updated.
		DrawingUtil.loadModels(editor.furns, this, models);
		for (FurnModel furn : editor.furns)
			furn.updateFrom(false, zoom);
	}

	/** Saves the plan, its picture for the room list and the compiled room, and lists it in the room. */
	void save() {
		// Creates the folder of a new plan before anything is written to it.
		new File(planPath).getParentFile().mkdirs();
		new ProjectIO(editor).saveXml(planPath, customer.getCid(), room.getRoom_id());
		// render() refreshes the buffer so the JPEG, at quality 90, shows the plan as it is now; a
		// failed write is only logged and saving goes on.
		renderer.render();
		try (FileOutputStream out = new FileOutputStream(planPath + ".jpg")) {
			renderer.buffer.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtils.logError("DrawRoomActivity", e.getMessage());
		}
		// The compiled room is exported only when buildRoom closed a ring; "/a/7.xtd" becomes
		// "/a/7.xoc".
		if (editor.room != null)
			editor.room.exportXml(this, planPath.substring(0, planPath.length() - 4) + ".xoc");
		// Records the plan path in the customer's room list, which is why a plan that has never
		// been saved is not listed.
		new RoomListStore(customer.getCid(), customer.isTemp()).addResource(room, plan, true);
		showToast(R.string.draw_saved);
	}

	/**
	 * A change of stage drops the current pick and the move mode, shows that stage's tip once and
	 * redraws the plan.
	 */
	void setStage(int stage) {
		editor.workMode = stage;
		editor.clearSelection();
		editState.mode = 0;
		showTooltip(STAGE_TOOLTIPS[stage], STAGE_TIPS[stage]);
		planView.invalidate();
	}

	/** Shows a tip until it has been seen once. */
	private void showTooltip(final String key, int messageId) {
		// The default true means a key that was never stored shows the tip; dismissing it stores
		// false.
		if (PreferenceStore.getInstance().getBoolean(key, true))
			DrawingUtils.showTooltip(this, getString(R.string.common_tip), getString(messageId),
					dialog -> PreferenceStore.getInstance().putBoolean(key, false));
	}

	void showStages() {
		// The dialog is given the row count of the stage array, and the exit row comes back as
		// WHAT_LAST_STAGE.
		int count = getResources().getStringArray(R.array.draw_stages).length;
		if (stageDialog == null)
			stageDialog = new StageSelectDialog(this, stageHandler, R.array.draw_stages, editor.workMode, count);
		else
			stageDialog.onStageChange(R.array.draw_stages, editor.workMode, count);
		stageDialog.show();
	}

	/** Puts an opening preset (DrawingUtils.createRoomConfig) on the picked wall at the picked point. */
	void addOpening(int type) {
		// Uses the wall and point left by the last pick; with no picked wall an error is shown and
		// nothing changes.
		Wall wall = editor.pickedWall;
		if (wall == null) {
			new ValidationException(this, planView, R.string.draw_pick_wall_first).showError();
			return;
		}
		Wire opening = DrawingUtils.createRoomConfig(type);
		opening.anchor.x = editor.pickPoint.x;
		opening.anchor.y = editor.pickPoint.y;
		// The opening's direction comes from the wall's transform against the current room
		// outline.
		opening.direction = wall.getTransform(editor.outline);
		opening.owner = wall;
		wall.openings.add(opening);
		// The opening is listed both on the wall and in editor.wires, which cleanUp passes to
		// WallMerger.
		editor.wires.add(opening);
		afterEdit();
	}

	/** The furniture of the room's type from the catalog; the ticked pieces are placed. */
	void showFurniture() {
		final StorageBridge.Catalog catalog = RoomListStore.loadFursData(this,
				RoomListStore.getFurnitureCode(editor.roomType));
		final String[] keys = RoomListStore.getKeys(catalog);
		String[] names = RoomListStore.getLocales(catalog);
		int[] icons = RoomListStore.getDrawableIds(this, catalog);
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// keys, names and icons are parallel arrays read by the same index, so they must have
		// equal lengths.
		for (int i = 0; i < keys.length; i++) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("col1", getResources().getDrawable(icons[i]));
			row.put("col2", names[i]);
			rows.add(row);
		}
		// Holds the ticked grid positions; a tap removes a position that is present and adds one
		// that is not, so a second tap unticks it.
		final NewFurPreference picked = new NewFurPreference();
		final GridImageAdapter adapter = new GridImageAdapter(this, picked, rows, R.layout.grid_row,
				new String[]{"col1", "col2"}, new int[]{R.id.ImageView01, R.id.TextView02});
		View content = getLayoutInflater().inflate(R.layout.roomgridview, null);
		GridView gridView = content.findViewById(R.id.GridView01);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener((parent, view, position, id) -> {
			if (!picked.getSelected().remove(position))
				picked.getSelected().add(position);
			adapter.notifyDataSetChanged();
		});
		// Pieces are placed only through the positive button, one for each ticked position, and
		// each key's "model" value must parse as an integer.
		new AlertDialog.Builder(this).setView(content).setPositiveButton(R.string.draw_place, (dialog, which) -> {
			for (int position : picked.getSelected())
				addFurniture(Integer.parseInt(catalog.findItem(keys[position], "model")));
			planView.invalidate();
		}).show();
	}

	/** A piece of furniture in its model's size, put in the middle of the view and against a wall. */
	void addFurniture(int modelId) {
		// The piece is added before the models are loaded, so it receives its floorplan, whose
		// dimension then becomes its size.
		FurnModel furn = new FurnModel(modelId);
		editor.furns.add(furn);
		DrawingUtil.loadModels(editor.furns, this, models);
		furn.size.copyFrom(furn.floorplan.dimension);
		// The centre of the view in world units; a 1080×1920 view passes screen point (540, 960)
		// to toWorld.
		Vector3 middle = zoom.toWorld(new Point(planView.getWidth() / 2, planView.getHeight() / 2));
		Matrix4 at = new Matrix4();
		at.setTranslation(new Offset3(middle.x, middle.y, 0));
		furn.applyTransform(at);
		furn.updateFrom(false, zoom);
		// placeOn runs after the move, so the piece sets out from the view centre toward a wall.
		furn.placeOn(editor, FURNITURE_GAP);
	}

	void fitPlan() {
		// With no walls the default view comes back; otherwise the box round all wall ends is
		// passed to fitRect with the factor 0.8.
		if (editor.walls.isEmpty()) {
			zoom.restoreDefaultView();
		} else {
			BoundingBox box = new BoundingBox();
			for (Wall wall : editor.walls) {
				box.expandTo(wall.start);
				box.expandTo(wall.end);
			}
			zoom.fitRect(box.min.x, box.min.y, box.max.x, box.max.y, 0.8);
		}
		planView.invalidate();
	}

	/** Tidies the walls after a change of shape and compiles the room again. */
	void afterEdit() {
		// The order matters: cleanUp merges and relinks the walls, buildRoom traces the ring from
		// them, and only then are the sides rebuilt against the new outline.
		editor.cleanUp();
		editor.buildRoom();
		for (Wall wall : editor.walls)
			wall.rebuildSides(editor);
		editor.clearSelection();
		editState.mode = 0;
		planView.invalidate();
	}

	/** Fills the Snapper with the parts within reach of p and lets it pick the nearest. */
	void pick(Vector3 p) {
		// Converts the pick radius to world units; 30 px at 5 units per pixel gives a reach of
		// 150.
		double reach = PICK_PIXELS * zoom.getUnitsPerPixel();
		Vector3 foot = new Vector3();
		// Every slot left unfilled after this loop is treated as nothing within reach.
		snapper.reset(p);
		for (Wall wall : editor.walls) {
			// A joint within reach fills the startJoint slot, and a later joint in the loop
			// overwrites an earlier one.
			for (Vertex joint : new Vertex[]{wall.startJoint, wall.endJoint})
				if (joint != null && joint.position.distanceTo(p) < reach) {
					snapper.startJoint = joint;
					snapper.startJointSnapPoint.copyFrom(joint.position);
				}
			for (Handle side : wall.parts)
				if (side.projectPoint(p, foot, reach)) {
					// A side of kind 1 is an opening and one of kind 2 is a pillar; any other kind
					// is the wall body.
					if (side.kind == 1) {
						snapper.door = side.opening;
						snapper.doorSnapPoint.set(side.opening.anchor.x, side.opening.anchor.y, 0);
					} else if (side.kind == 2) {
						snapper.pillar = side.pillar;
						snapper.pillarSnapPoint.set(side.pillar.center.x, side.pillar.center.y, 0);
					} else {
						snapper.wall = wall;
						// For a wall body the snap point is p projected onto the wall itself
						// rather than onto the side that was hit.
						wall.projectPoint(p, snapper.wallSnapPoint, reach);
					}
				}
		}
		// Girders and furniture take the foot point that their own hit test wrote.
		for (Girder girder : editor.girders)
			if (girder.pickSegment(p, foot, reach)) {
				snapper.girder = girder;
				snapper.girderSnapPoint.copyFrom(foot);
			}
		for (FurnModel furn : editor.furns)
			if (furn.hitTest(p, foot, reach)) {
				snapper.furniture = furn;
				snapper.furnitureSnapPoint.copyFrom(foot);
			}
		// Info marks that have a joint fill the endJoint slot, so a wall joint and an info mark
		// can both be candidates.
		for (Annotation info : editor.infos)
			if (info.joint != null && info.origin.distanceTo(p) < reach) {
				snapper.endJoint = info.joint;
				snapper.endJointSnapPoint.copyFrom(info.origin);
			}
		// snap chooses among the filled slots, and the result is read back from the Editor's
		// picked fields and pickState.
		snapper.snap(editor);
		editState.mode = editor.pickState != 0 ? 3 : 0;
	}

	/**
	 * Two fingers go to ZoomController until the last one is lifted; one finger picks on down and
	 * drags the picked part, sketches walls in the wall stage, or pans.
	 */
	boolean onPlanTouch(MotionEvent e) {
		int action = e.getActionMasked();
		// Once a pinch has begun, events come here until it ends; a lone ACTION_UP is forwarded so
		// the controller can finish, while single-finger moves during the pinch are dropped.
		if (e.getPointerCount() > 1 || zoom.pinching) {
			if (e.getPointerCount() > 1 || action == MotionEvent.ACTION_UP)
				zoom.onTouchEvent(e);
			// A wall that was being sketched is taken out of the plan, so a second finger cancels
			// the sketch.
			if (sketch != null)
				editor.walls.remove(sketch);
			sketch = null;
			tracker = null;
			dragging = false;
			planView.invalidate();
			return true;
		}
		Point touch = new Point((int) e.getX(), (int) e.getY());
		Vector3 p = zoom.toWorld(touch);
		if (action == MotionEvent.ACTION_DOWN) {
			pick(p);
			downPoint = p;
			dragging = false;
			reshaped = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			// The drag begins once the finger is a pick radius from the down point (30 units at 1
			// unit per pixel); after that every move drags.
			if (dragging || p.distanceTo(downPoint) >= PICK_PIXELS * zoom.getUnitsPerPixel()) {
				dragging = true;
				drag(p, touch);
			}
		} else if (action == MotionEvent.ACTION_UP && dragging) {
			// A piece of furniture that was let go is pushed against a wall again.
			if (editor.pickedFurniture != null)
				editor.pickedFurniture.placeOn(editor, FURNITURE_GAP);
			if (reshaped)
				afterEdit();
			sketch = null;
			tracker = null;
		}
		// The last positions update only on down and during a drag, so the first drag delta runs
		// from the down point.
		if (action == MotionEvent.ACTION_DOWN || dragging) {
			lastPoint = p;
			lastTouch = touch;
		}
		planView.invalidate();
		return true;
	}

	private void drag(Vector3 p, Point touch) {
		Offset3 delta = p.differenceTo(lastPoint);
		// The first picked kind wins: a vertex, then an opening or pillar handle, then a wall with
		// both joints, then furniture; with nothing picked, the wall stage sketches and the other
		// stages pan.
		if (editor.pickedVertex != null) {
			// a wall joint takes its walls along; an info mark's joint is its position
			editor.pickedVertex.position.copyFrom(p);
			editor.pickedVertex.relaxNeighbors(null);
			// Moving an info mark's joint, where vertexOwner is set, is not a reshape; moving a
			// wall joint is.
			reshaped = editor.vertexOwner == null;
		} else if (editor.pickedHandle != null && editor.pickedHandle.kind != 0) {
			// an opening or a pillar slides along its wall
			Offset3 axis = editor.pickedHandle.owner.getDirection();
			// Only the part of the delta along the wall axis is kept; with axis (1, 0), a delta of
			// (30, 40) gives (30, 0).
			Offset3 along = axis.scaled(delta.dot(axis));
			// The handle stays put when canMove refuses, yet reshaped is still set, so the walls
			// are tidied on lift.
			if (editor.pickedHandle.canMove(along, 3))
				editor.pickedHandle.applyMove(along, 3);
			reshaped = true;
		} else if (editor.pickedWall != null && editor.pickedWall.startJoint != null
				&& editor.pickedWall.endJoint != null) {
			// a wall moves across itself with its joints
			Offset3 normal = editor.pickedWall.getDirection().perpendicular();
			Offset3 across = normal.scaled(delta.dot(normal));
			Vertex[] joints = {editor.pickedWall.startJoint, editor.pickedWall.endJoint};
			// Both joints move before any neighbours are relaxed, so relaxing sees both ends in
			// their new places.
			for (Vertex joint : joints)
				joint.position.copyFrom(joint.position.plus(across));
			for (Vertex joint : joints)
				joint.relaxNeighbors(null);
			reshaped = true;
		} else if (editor.pickedFurniture != null) {
			Matrix4 shift = new Matrix4();
			shift.setTranslation(delta);
			editor.pickedFurniture.applyTransform(shift);
			editor.pickedFurniture.transform(delta);
		} else if (editor.workMode == STAGE_WALLS) {
			sketchTo(p);
			reshaped = true;
		} else {
			// Pans by the screen delta from the last touch to this one; a finger moving 20 px
			// right passes -20 as x.
			zoom.onDrag(lastTouch.x - touch.x, lastTouch.y - touch.y);
		}
		// The sides are rebuilt on every reshaping move so that the drawing follows the finger.
		if (reshaped)
			for (Wall wall : editor.walls)
				wall.rebuildSides(editor);
	}

	/** The sketched wall follows its direction; where the finger turns, the next wall starts. */
	private void sketchTo(Vector3 p) {
		// The direction tolerance in world units, cut down to an int.
		int snap = (int) (PICK_PIXELS * zoom.getUnitsPerPixel());
		// While the tracker accepts the point as the same direction, only the sketched wall's end
		// moves to the tracked end.
		if (tracker != null && tracker.update(p, snap)) {
			sketch.end.copyFrom(tracker.getEndPoint());
			return;
		}
		// Otherwise a new wall starts, at the down point for the first wall or at the previous
		// tracker's end, so the walls chain corner to corner.
		Vector3 corner = tracker == null ? downPoint : tracker.getEndPoint();
		tracker = new DirectionTracker(corner, p.differenceTo(corner), 0);
		sketch = new Wall(corner, p);
		editor.walls.add(sketch);
	}

	@Override
	public void onDone() {
		planView.invalidate();
	}

	/**
	 * A number (typed or measured by the meter) is the picked wall's length in mm on the room's
	 * side, refused while no wall is picked; other text is a note at the picked point.
	 */
	@Override
	public void onSubmit(String keyboardWord) {
		// The numeric path needs a picked wall that has an end joint; notes need no pick.
		Wall wall = editor.pickedWall;
		if (DrawingUtil.isNumeric(keyboardWord)) {
			if (wall == null || wall.endJoint == null) {
				new ValidationException(this, planView, R.string.draw_pick_wall_first).showError();
				return;
			}
			// The difference between the wall's own length and its room-side face is kept: a
			// reading of 3000 on a 3200 wall whose face is 2960 sets 3240.
			wall.setLength(Double.parseDouble(keyboardWord) + wall.length() - editor.measure(wall));
			// The end joint is moved to the new end before its neighbouring walls are relaxed.
			wall.endJoint.position.copyFrom(wall.end);
			wall.endJoint.relaxNeighbors(wall);
			// next stays the measured wall when its end joint has no other wall; when there are
			// several, the last one in the joint's list is taken.
			Wall next = wall;
			for (Edge edge : wall.endJoint.edges)
				if (edge != wall)
					next = (Wall) edge;
			// afterEdit clears the pick, so the next wall is picked only in auto mode and only
			// when it is still among the walls after merging.
			afterEdit();
			// continuous measuring: the next wall around is picked for the next reading
			if (autoMode && editor.walls.contains(next))
				pick(Geometry.midpoint(next.start, next.end));
		} else {
			// Any text that is not numeric becomes a note at the last pick point, and
			// rebuild(false) gives the note its joint.
			editor.infos.add(new Annotation(Annotation.TYPE_SECOND, keyboardWord, editor.pickPoint));
			editor.rebuild(false);
		}
		planView.invalidate();
	}

	@Override
	public void onModeChanged(boolean autoMod) {
		autoMode = autoMod;
	}

	/** Input that cannot be applied: the message is shown over the screen. */
	@Override
	public void showMessage(View view, int messageId) {
		showMessage(view, getString(messageId));
	}

	@Override
	public void showMessage(View view, String message) {
		Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
	}

	/** The meter scan finds nothing without location. */
	void onLocationPermissionGranted() {
		BluetoothHelper.reconnect(meterHandler, REQUEST_ENABLE_BLUETOOTH);
	}

	void showLocationRationale(final PermissionRequest request) {
		showPermissionRationale(R.string.permission_meter_location_rationale, request);
	}

	void onLocationPermissionNeverAskAgain() {
		showToast(R.string.permission_gps_neveraskagain);
	}

	void onLocationPermissionDenied() {
		showToast(R.string.permission_gps_denied);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LocationPermissions.handlePermissionResult(this, requestCode, grantResults);
	}

	/** The plan: ShapeRenderer's picture with the marker of the picked point. */
	class PlanView extends View {

		PlanView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The zoom bounds follow the view size, replacing the screen-sized bounds set in
			// onCreate.
			zoom.setBounds(new Rect(0, 0, w, h));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Every frame redraws the whole plan into the renderer's buffer; the marker is drawn
			// with the renderer before the buffer is copied to the canvas.
			renderer.render();
			// The marker shows only while something is picked, and its second argument tells
			// whether that pick is a vertex.
			if (editor.pickState != 0)
				DrawingUtil.drawMarkerBitmap(editor.pickPoint, editor.pickedVertex != null, true, zoom,
						renderer, DrawRoomActivity.this);
			canvas.drawBitmap(renderer.buffer, 0, 0, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			return onPlanTouch(e);
		}
	}
}
