/*
 * Drives DrawRoomActivity end to end under Robolectric with native graphics, so the plan really
 * renders. Helpers turn world coordinates into screen points through the activity's zoom and
 * dispatch touches to the plan view, so tests work in world units whatever the scale; start fits a
 * fixed world rectangle so these conversions are stable. The tests sketch walls, drag walls,
 * joints and doors, and save and reopen the plan. They also zoom and pan, use the picker, stage
 * and furniture dialogs and the tooltip, type lengths on the keyboard and take a reading from a
 * LaserMeter over Bluetooth. The After hook clears Bluetooth state between tests.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothMeterTest;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.XmlDocuments;
import com.renlalio.stub.devices.LaserMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.renlalio.cloudlibrary.ServerData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Through the drawing screen: walls sketched, picked and dragged, zoom and pan,
 * the stage, item and furniture dialogs with the tips (the bed placed and turned), the measuring
 * keyboard and the meter.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawRoomActivityTest {

    @After
    public void tearDown() {
        // Shutting BluetoothHelper and idling the queued work keeps a connection or pending
        // callback from one test from reaching the next.
        BluetoothHelper.shutdown();
        idle();
    }

    static DrawRoomActivity start(RoomBean room) {
        // The activity reads the customer and the room from these extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawRoomActivity.class)
                .putExtra("customer", new Customer("c1")).putExtra("room", room);
        DrawRoomActivity activity = Robolectric.buildActivity(DrawRoomActivity.class, intent).setup().get();
        // Idling lets posted startup work run, such as showing the tooltip dialog, before the test
        // goes on.
        idle();
        // Fitting the world rectangle from -500,-500 to 5500,4500 with factor 0.8 fixes the scale,
        // so a 4000 by 3000 room and drags out to 5000 stay on screen.
        activity.zoom.fitRect(-500, -500, 5500, 4500, 0.8);
        return activity;
    }

    static void touch(DrawRoomActivity activity, int action, double x, double y) {
        Point p = new Point();
        // World points end up as whole screen pixels, which is why sizes are checked with
        // tolerances such as 40.
        activity.zoom.worldToScreenPoint(x, y, p);
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
    }

    static void tap(DrawRoomActivity activity, double x, double y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    /** One finger down at the first point, through the others in small steps, and up. */
    static void drag(DrawRoomActivity activity, double... xy) {
        // xy holds x,y pairs. Each segment between pairs is walked in ten even moves: 0,0 to
        // 4000,0 gives moves at 400, 800 and so on up to 4000.
        touch(activity, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            for (int step = 1; step <= 10; step++)
                touch(activity, MotionEvent.ACTION_MOVE, xy[i - 2] + (xy[i] - xy[i - 2]) * step / 10,
                        xy[i - 1] + (xy[i + 1] - xy[i - 1]) * step / 10);
        // The finger lifts at the last pair.
        touch(activity, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /** A 4000 x 3000 room sketched in one stroke, a single door at x 1200 of the bottom wall. */
    static void sketchRoom(DrawRoomActivity activity) {
        // The stroke ends at 0,50, just short of its start, and still yields the closed four-wall
        // room the first test checks.
        drag(activity, 0, 0, 4000, 0, 4000, 3000, 0, 3000, 0, 50);
        // The wall is tapped at 1200 before the add button, so the item chosen in row 1 of the
        // picker is placed there.
        tap(activity, 1200, 0);
        activity.findViewById(R.id.btn_draw_add).performClick();
        pickRow(activity.itemPicker, 1);
    }

    static void pickRow(Dialog dialog, int position) {
        GridView grid = dialog.findViewById(R.id.GridView01);
        // Clicks the row by its position as a tap on the grid would; the idle lets the dialog's
        // posted result reach the activity.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    static Wall wallThrough(Editor editor, double x, double y) {
        // Returns the first wall whose projectPoint accepts the point, with 1 as the last
        // argument, or null when none does; the projected vector is discarded.
        for (Wall wall : editor.walls)
            if (wall.projectPoint(new Vector3(x, y, 0), new Vector3(), 1))
                return wall;
        return null;
    }

    @Test
    public void sketchedRoomIsEditedByDragsSavedAndReopened() throws Exception {
        RoomBean room = new RoomBean("r1", "厨房", "厨房", "71");
        DrawRoomActivity activity = start(room);
        sketchRoom(activity);
        Editor editor = activity.editor;
        // Every wall's start joint links two walls, so the four walls close into a loop; the 4000
        // stroke gives a relativeWidth of about 3880.
        assertEquals(4, editor.walls.size());
        for (Wall wall : editor.walls)
            assertEquals(2, wall.startJoint.edges.size());
        assertEquals(1, editor.room.doorCount);
        assertEquals(3880, editor.room.relativeWidth, 40);
        // Opening the screen stores the display density under screen_density_dpi.
        assertEquals(activity.getResources().getDisplayMetrics().densityDpi,
                PreferenceStore.getInstance().getInt("screen_density_dpi", 0));
        // the plan is drawn: the left wall shows in the row through its middle, grid lines aside
        Bitmap shown = Bitmap.createBitmap(activity.planView.getWidth(), activity.planView.getHeight(),
                Bitmap.Config.ARGB_8888);
        activity.planView.draw(new Canvas(shown));
        Point wall = new Point();
        activity.zoom.worldToScreenPoint(0, 1500, wall);
        int drawn = 0;
        // Scans 13 pixels centred on the left wall's screen x along the row at world y 1500,
        // counting those that are neither white nor the grid colour; more than two means the wall
        // line was painted.
        for (int x = wall.x - 6; x <= wall.x + 6; x++)
            if (shown.getPixel(x, wall.y) != 0xffffffff && shown.getPixel(x, wall.y) != activity.grid.getColor())
                drawn++;
        assertTrue(drawn > 2);

        // the right wall dragged across, the top right joint dragged up: its walls follow
        drag(activity, 4000, 1500, 5000, 1500);
        // The right wall moves from x 4000 to 5000, then the top-right joint from y 3000 to 4000,
        // so width and height each grow by about 1000, to 4880 and 3880.
        drag(activity, 5000, 3000, 5000, 4000);
        assertEquals(4880, editor.room.relativeWidth, 40);
        assertEquals(3880, editor.room.relativeHeight, 40);
        // the door slides along its wall
        drag(activity, 1200, 0, 2200, 0);
        // The first wire is the door, and its anchor follows the drag to about 2200.
        assertEquals(2200, editor.wires.get(0).anchor.x, 40);

        // Saving writes a non-empty jpg beside planPath and an xoc file whose nType holds the room
        // type 71, and adds /r1/r1.xtd as the room's first resource.
        activity.findViewById(R.id.btn_draw_save).performClick();
        assertTrue(new File(activity.planPath + ".jpg").length() > 0);
        try (FileInputStream xoc = new FileInputStream(activity.planPath.replace(".xtd", ".xoc"))) {
            assertEquals("71", XmlDocuments.parse(xoc).getChild("nType").getAttribute("v"));
        }
        assertEquals("/r1/r1.xtd", room.getResource().get(0).getPath());

        // Reopening with the same RoomBean loads the saved plan: four walls again, the door at the
        // same x within 0.1 and the width within 1.
        Editor reopened = start(room).editor;
        assertEquals(4, reopened.walls.size());
        assertEquals(editor.wires.get(0).anchor.x, reopened.wires.get(0).anchor.x, 0.1);
        assertEquals(editor.room.relativeWidth, reopened.room.relativeWidth, 1);
    }

    @Test
    public void aStrokeBackOverItsStartKeepsItsDirection() {
        DrawRoomActivity activity = start(new RoomBean("r1", "主卧", "主卧", "65"));
        // The stroke goes to 3000,1500, back over its start and out again, and the first wall
        // still ends at 3000,1500.
        drag(activity, 0, 0, 3000, 1500, 0, 0, 3000, 1500);
        Wall wall = activity.editor.walls.get(0);
        assertEquals(3000, wall.end.x, 40);
        assertEquals(1500, wall.end.y, 40);
    }

    static MotionEvent twoFingers(int action, float x0, float x1) {
        // Pointer ids 0 and 1, both fingers at y 150, so only their x distance changes.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = 150;
        // Two pointers, with x and y precision 1 and zero meta state, buttons, device, edge flags,
        // source and flags.
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingersZoomOneFingerPansAndTheButtonsStep() {
        DrawRoomActivity activity = start(new RoomBean("r1", "主卧", "主卧", "65"));
        activity.setStage(1);
        double scale = activity.zoom.getScale();
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        // The second finger goes down 100 px from the first; its pointer index is packed into the
        // action with ACTION_POINTER_INDEX_SHIFT.
        activity.planView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200));
        // the fingers close first, then spread to twice their start
        activity.planView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 120, 180));
        // The fingers start 100 apart, close to 60 and spread to 200, so the final span is twice
        // the start and the scale doubles within 5 percent despite the dip.
        activity.planView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 250));
        activity.planView.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 250));
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 150, 0));
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 150, 0));
        assertEquals(scale * 2, activity.zoom.getScale(), scale * 0.05);
        assertTrue(activity.editor.walls.isEmpty());

        int x = activity.zoom.getOffset().x;
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 180, 100, 0));
        activity.planView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 180, 100, 0));
        // A one-finger drag from x 100 to 180 pans the offset by exactly 80 and draws no wall.
        assertEquals(x + 80, activity.zoom.getOffset().x);
        assertTrue(activity.editor.walls.isEmpty());

        // one finger alone, handed straight to the zoom, neither zooms nor pans
        x = activity.zoom.getOffset().x;
        scale = activity.zoom.getScale();
        activity.zoom.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.zoom.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, 100, 0));
        assertEquals(scale, activity.zoom.getScale(), 0);
        assertEquals(x, activity.zoom.getOffset().x);

        activity.findViewById(R.id.btn_draw_zoom_in).performClick();
        // Each zoom button multiplies or divides the scale by exactly 1.2, so in and then out
        // returns to the start.
        assertEquals(scale * 1.2, activity.zoom.getScale(), 1e-9);
        activity.findViewById(R.id.btn_draw_zoom_out).performClick();
        assertEquals(scale, activity.zoom.getScale(), 1e-9);
    }

    @Test
    public void shortItemArraysEmptyCatalogsAndClearedSettings() {
        DrawRoomActivity activity = start(new RoomBean("r1", "主卧", "主卧", "65"));
        // eight labels and three icons: a row past the icons still reports its label
        final Bundle[] picked = new Bundle[1];
        // The handler keeps the Bundle of the picked row's message; the picker gets the opening
        // names and the stage array.
        ItemPickerDialog picker = new ItemPickerDialog(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                picked[0] = msg.getData();
            }
        }, R.array.draw_opening_names, R.array.draw_stages);
        picker.show();
        pickRow(picker, 7);
        // Row 7's label, 垭口, comes back at index 1 of the item array.
        assertEquals("垭口", picked[0].getStringArray("item")[1]);

        // A catalog with no entries must yield an adapter with zero items rather than fail.
        StorageBridge.Catalog empty = new SpinnerDataSource(new ByteArrayInputStream("<catalog/>".getBytes()));
        assertEquals(0, empty.createAdapter(activity).buildAdapter().getCount());

        // clearPreferences removes stored values from the DrawRoomSettings preferences file, here
        // a gridUnit of 54.
        SharedPreferences settings = activity.getSharedPreferences(DrawRoomSettings.PREFERENCES_NAME, 0);
        settings.edit().putInt("gridUnit", 54).commit();
        DrawRoomSettings.clearPreferences(activity);
        assertFalse(settings.contains("gridUnit"));
    }

    static void pressKey(DrawRoomActivity activity, int code) {
        // Taps the middle of every key whose first code matches, offset by the view's padding,
        // with the up event 10 ms after the down.
        KeyboardView view = activity.findViewById(R.id.keyboard_view);
        for (Keyboard.Key key : view.getKeyboard().getKeys())
            if (key.codes[0] == code) {
                float x = view.getPaddingLeft() + key.x + key.width / 2f, y = view.getPaddingTop() + key.y + key.height / 2f;
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        idle();
    }

    @Test
    public void meterReadingSizesThePickedWallAndTypedWordsBecomeNotes() {
        DrawRoomActivity activity = start(new RoomBean("r1", "主卧", "主卧", "65"));
        sketchRoom(activity);
        Editor editor = activity.editor;
        // Text posted before any wall is picked is refused with the pick-a-wall-first toast.
        activity.keyboard.postText("3500");
        idle();
        assertEquals(activity.getString(R.string.draw_pick_wall_first), ShadowToast.getTextOfLatestToast());
        // Tapping the top wall at 2000,3000 picks it; after the input button, 3500 sets the room
        // width to exactly 3500.
        tap(activity, 2000, 3000);
        activity.findViewById(R.id.btn_draw_input).performClick();
        activity.keyboard.postText("3500");
        idle();
        assertEquals(3500, editor.room.relativeWidth, 1e-6);
        // Key -1103 followed by OK adds one note, 墙垛, and leaves the width as it was.
        pressKey(activity, -1103);
        activity.findViewById(R.id.btn_keyboard_ok).performClick();
        assertEquals(1, editor.infos.size());
        assertEquals("墙垛", editor.infos.get(0).label);
        assertEquals(3500, editor.room.relativeWidth, 1e-6);

        // continuous measuring: after a reading the next wall around is picked for the next one
        ((CheckBox) activity.findViewById(R.id.modifyview_keybord_check)).setChecked(true);
        // The left wall is picked; a reading sets the height to 2600 and moves the pick to another
        // wall, so the next reading, 3000, sets the width.
        tap(activity, 0, 1500);
        Wall left = editor.pickedWall;
        activity.keyboard.postText("2600");
        idle();
        assertEquals(2600, editor.room.relativeHeight, 1e-6);
        assertTrue(editor.pickedWall != null && editor.pickedWall != left);
        activity.keyboard.postText("3000");
        idle();
        assertEquals(3000, editor.room.relativeWidth, 1e-6);
    }

    @Test
    public void stagesItemsFurnitureAndTooltipsComeFromTheirDialogs() {
        RoomBean room = new RoomBean("r1", "主卧", "主卧", "65");
        DrawRoomActivity activity = start(room);
        // The first start shows the tooltip. Dismissing it stores false under
        // drawRoomShowTooltip1, so the second start shows no new dialog.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof TooltipDialog && tip.isShowing());
        tip.dismiss();
        idle();
        assertFalse(PreferenceStore.getInstance().getBoolean(PreferenceKeys.drawRoomShowTooltip1, true));
        int shown = ShadowDialog.getShownDialogs().size();
        activity = start(room);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        sketchRoom(activity);

        // the wall stage has no row: the row after it is the furniture stage
        activity.findViewById(R.id.btn_draw_stage).performClick();
        // Picking row 1 switches the editor to STAGE_FURNITURE, and the dialog that follows is
        // dismissed.
        pickRow(activity.stageDialog, 1);
        assertEquals(DrawRoomActivity.STAGE_FURNITURE, activity.editor.workMode);
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.btn_draw_stage).performClick();
        GridView stages = activity.stageDialog.findViewById(R.id.GridView01);
        // Row 0 of the stage grid shows 墙体 under col2.
        assertEquals("墙体", ((Map<?, ?>) stages.getAdapter().getItem(0)).get("col2"));

        activity.stageDialog.dismiss();
        activity.findViewById(R.id.btn_draw_add).performClick();
        Dialog furniture = ShadowDialog.getLatestDialog();
        // Two furniture rows are picked before OK, giving two pieces; the first is the bed.
        pickRow(furniture, 0);
        pickRow(furniture, 1);
        ((AlertDialog) furniture).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, activity.editor.furns.size());
        // the bed stands against the inner face of the top wall
        Wall top = wallThrough(activity.editor, 2000, activity.editor.furns.get(0).bounds.max.y + 60);
        assertNotNull(top);
        // turned about its insert point, it stays there
        FurnModel bed = activity.editor.furns.get(0);
        // A quarter turn about insertPoint gives a rotation angle of pi/2, and the matrix's y
        // translation, values[1][3], still equals insertPoint.y.
        bed.rotate(bed.insertPoint, Math.PI / 2);
        assertEquals(Math.PI / 2, Geometry.getRotationAngle(bed.matrix), 1e-9);
        assertEquals(bed.insertPoint.y, bed.matrix.values[1][3], 1e-6);

        activity.findViewById(R.id.btn_draw_stage).performClick();
        // Row 2 of the stage dialog ends drawing: the activity finishes and the plan file exists.
        pickRow(activity.stageDialog, 2);
        assertTrue(activity.isFinishing());
        assertTrue(new File(activity.planPath).exists());
    }

    /** With the meter: the screen connects on open and the measure button's reading sizes the picked wall. */
    @Test
    public void meterReadingReachesTheScreensKeyboard() throws Exception {
        // meterPhone prepares the phone side for Bluetooth, and the LaserMeter plays the meter
        // under its model name.
        BluetoothMeterTest.meterPhone();
        LaserMeter meter = new LaserMeter("iLDM-30", "AA:00:00:00:00:30");

        DrawRoomActivity activity = start(new RoomBean("r1", "主卧", "主卧", "65"));
        // The test waits for the meter to advertise, advances the main looper four seconds so the
        // screen's scan and connect steps run, and then waits for the connection.
        ServerData.await(() -> meter.advertise() > 0);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        ServerData.await(BluetoothHelper::isConnected);
        sketchRoom(activity);
        tap(activity, 2000, 3000);
        // With the top wall picked, a distance of 3456 read through the measure button becomes the
        // room width.
        meter.setDistance(3456);
        activity.findViewById(R.id.btn_draw_measure).performClick();
        ServerData.await(() -> Math.abs(activity.editor.room.relativeWidth - 3456) < 1e-6);
    }
}
