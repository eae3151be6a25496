/*
 * Round-trips a floor plan through ProjectIO: each test builds walls, openings and other items on
 * an Editor tied to a started DrawRoomActivity, saves them to a file in a temporary folder, and
 * loads that file into a fresh Editor. The first test saves the reloaded plan again and expects
 * exactly the same text. The second feeds load a copy passed through
 * BusinessHelper.xorCharsToString. The third covers DrawingModel streams and the DrawingUtil file
 * helpers. newEditor and room are static helpers, so every test starts from its own Editor.
 */
package com.renlalio.cloudlibrary.drawing;

import android.graphics.Rect;
import android.os.Environment;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.stub.server.MakerServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * A plan built through Editor is saved by ProjectIO and read back, new and old format.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanFileTest {
    /**
     * TemporaryFolder gives each test an empty directory that is deleted afterwards, so plan files
     * from different tests never collide.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call starts a new activity, so two editors in one test share nothing; the zoom
     * controller gets an 800 x 600 view rectangle.
     */
    static Editor newEditor() {
        DrawRoomActivity activity = DrawRoomActivityTest.start(new RoomBean("r1", "主卧", "主卧", "65"));
        return new Editor(activity, new ZoomController(new Rect(0, 0, 800, 600)));
    }

    /** A 4000 x 3000 room (wall axes) with a door in the bottom wall. */
    static Wall[] room(Editor editor) {
        // The corners run in order around the rectangle.
        Vector3[] corners = {new Vector3(0, 0, 0), new Vector3(4000, 0, 0),
                new Vector3(4000, 3000, 0), new Vector3(0, 3000, 0)};
        Wall[] walls = new Wall[4];
        for (int i = 0; i < 4; i++) {
            // The modulo closes the ring: wall 3 runs from (0, 3000) back to corners[0], so every
            // corner is an end of two walls.
            walls[i] = new Wall(corners[i], corners[(i + 1) % 4]);
            editor.walls.add(walls[i]);
        }
        // The door sits at the middle of the bottom wall (x 2000 of 0..4000), is 900 long and has
        // its offset pointing +y into the room. It is added both to the wall's openings and to the
        // editor's wires, and the reload assertions check both.
        Wire door = new Wire(new Vector3(2000, 0, 0), new Offset3(0, 1, 0), 900, Wire.TYPE_SINGLE, walls[0]);
        walls[0].openings.add(door);
        editor.wires.add(door);
        return walls;
    }

    /**
     * Reads the whole file as UTF-8 so that two saved plans can be compared as strings.
     */
    private String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savedPlanReloadsWithEqualContent() throws Exception {
        Editor editor = newEditor();
        Wall[] walls = room(editor);
        // Every optional section is filled with values other than the defaults (wall size, label,
        // window, pillar, girder, corner window, photo annotation, match, compass, room height,
        // furniture), so a field lost on reload shows up as a difference in the saved text.
        walls[1].thickness = 240;
        walls[1].height = 2700;
        walls[0].labels.add(new Annotation(1, "门边", new Vector3(1000, 0, 0)));
        Wire window = new Wire(new Vector3(2000, 3000, 0), new Offset3(0, -1, 0), 1500, Wire.TYPE_NONE, walls[2]);
        // The window sits on the top wall, with its offset pointing -y into the room and its base
        // raised 800.
        window.anchor.z = 800;
        window.height = 1200;
        walls[2].openings.add(window);
        editor.wires.add(window);
        // The pillar stands 180 short of the right wall at x 4000 and is tied to walls[1];
        // buildOutline is called after its fields are set.
        DockZone pillar = new DockZone(new Vector3(3820, 1500, 0), 400, 200, 3000, new Offset3(0, 1, 0));
        pillar.group = 2;
        pillar.startWall = walls[1];
        pillar.buildOutline();
        editor.pillars.add(pillar);
        Girder girder = new Girder(new Vector3(0, 1500, 0), new Vector3(4000, 1500, 0));
        girder.height = 400;
        editor.girders.add(girder);
        // The route turns at the room's top-right corner: 800 up the right wall, then 800 along
        // the top wall. createWires appends its pieces to editor.wires, so they are saved with the
        // other openings.
        Route corner = new Route();
        corner.points.add(new Vector3(4000, 2200, 0));
        corner.points.add(new Vector3(4000, 3000, 0));
        corner.points.add(new Vector3(3200, 3000, 0));
        editor.cornerWindows.add(corner);
        corner.createWires(editor.wires);
        editor.infos.add(new Annotation(0, "/sdcard/a.jpg", new Vector3(1000, 1000, 0)));
        ItemSpec match = new ItemSpec();
        match.renderPics.add("render1.jpg");
        editor.matchList.add(match);
        editor.compass = new Adjustment(45);
        editor.roomHeight = 2800;
        editor.context.isSure = 1;
        FurnModel bed = new FurnModel(1001);
        bed.insertPoint.set(2000, 2500, 0);
        bed.size.set(1800, 2000, 0);
        editor.furns.add(bed);
        // Each call gets a new empty map, so no model is carried from the original editor to the
        // reloaded one.
        DrawingUtil.loadModels(editor.furns, editor.context, new HashMap<Integer, DrawingModel>());
        editor.cleanUp();
        // buildRoom fills editor.room, whose area is the value compared after the reload.
        editor.buildRoom();
        assertNotNull(editor.room);

        File saved = new File(folder.getRoot(), "plan.xtd");
        new ProjectIO(editor).saveXml(saved.getPath(), "c1", "r1");
        Editor reloaded = newEditor();
        // load returns 0 for this plain file; false is passed here and true for the xor-processed
        // file in the next test.
        assertEquals(0, new ProjectIO(reloaded).load(saved.getPath(), false));
        File again = new File(folder.getRoot(), "again.xtd");
        // Models are loaded for the reloaded furniture as they were for the original before its
        // save; only then can the two saved texts match.
        DrawingUtil.loadModels(reloaded.furns, reloaded.context, new HashMap<Integer, DrawingModel>());
        new ProjectIO(reloaded).saveXml(again.getPath(), "c1", "r1");
        // Comparing the second save with the first checks every written field at once.
        assertEquals(text(saved), text(again));
        assertEquals(4, reloaded.walls.size());
        assertNotNull(reloaded.room);
        assertEquals(editor.room.area, reloaded.room.area, 1e-4);
    }

    @Test
    public void oldFormatIsDecodedWithTheKey() throws Exception {
        Editor editor = newEditor();
        room(editor);
        File saved = new File(folder.getRoot(), "plan.xtd");
        new ProjectIO(editor).saveXml(saved.getPath(), "c1", "r1");
        File old = new File(folder.getRoot(), "old.xtd");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(old), StandardCharsets.UTF_8)) {
            // The saved text is passed through xorCharsToString and written as UTF-8.
            out.write(BusinessHelper.xorCharsToString(text(saved).toCharArray()));
        }
        Editor reloaded = newEditor();
        new ProjectIO(reloaded).load(old.getPath(), true);
        assertEquals(4, reloaded.walls.size());
        assertEquals(1, reloaded.walls.get(0).openings.size());
        // Zero tolerance: the door must come back exactly 900 long.
        assertEquals(900, reloaded.walls.get(0).openings.get(0).length, 0);
    }

    @Test
    public void modelFilesAndFileHelpers() throws Exception {
        // a model with no name or texture is written whole and reads back
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes to memory with null as the third argument and reads the same bytes back.
        DrawingModel.writeModel(DrawingModel.createDefault(), out, null);
        DrawingModel model = DrawingModel.readModel(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1000, model.dimension.x, 0);
        assertEquals(4, model.dockingPts.get(0).vertices.size());

        File missing = new File(folder.getRoot(), "missing.xtd");
        // renameFile reports false when the source file does not exist.
        assertFalse(DrawingUtil.renameFile(missing.getPath(), new File(folder.getRoot(), "b.xtd").getPath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try {
            // fail() throws AssertionError, which is an Error and not an Exception, so the catch
            // below cannot swallow a missing throw.
            DrawingUtil.checkStorageMounted();
            fail();
        } catch (Exception expected) {
        }
        // a download the server answers with 404 leaves no file that a later call takes as downloaded
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Uses the URL from the string resource with the file name swapped for none.zip.
        String url = RuntimeEnvironment.getApplication().getString(R.string.url_magazine).replace("magazine.zip", "none.zip");
        MakerServer.shared();
        assertNull(DrawingUtil.downloadFileTo(url, false, null, folder.getRoot().getPath()));
        // The second identical call must also return null, so the first one left nothing in the
        // folder that is taken as a finished download.
        assertNull(DrawingUtil.downloadFileTo(url, false, null, folder.getRoot().getPath()));
    }
}
