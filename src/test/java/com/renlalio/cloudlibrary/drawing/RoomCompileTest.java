/*
 * Builds a rectangular room with one door through the PlanFileTest helpers, then checks the
 * RoomHeader that buildRoom leaves in editor.room. It covers the header's measures, its counts and
 * its segment string, that an empty header parses to no segments, and that exportXml writes those
 * same values into an XML file in a temporary folder.
 */
package com.renlalio.cloudlibrary.drawing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The room outline compiled into its header and exported.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomCompileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void roomHeaderOfARectangleWithADoor() throws Exception {
        Editor editor = PlanFileTest.newEditor();
        PlanFileTest.room(editor);
        editor.buildRoom();
        RoomHeader header = editor.room;
        // inner faces 3880 x 2880, wall axes 4000 x 3000
        assertEquals(11.1744, header.area, 1e-4);
        assertEquals(12.0, header.relativeArea, 1e-4);
        assertEquals(4, header.wallCount);
        assertEquals(1, header.doorCount);
        assertEquals(0, header.windowCount);
        assertEquals(3880, header.relativeWidth, 1e-3);
        assertEquals(2880, header.relativeHeight, 1e-3);
        String turn = "-3,9000;-4,9000;";
        // The same turn pair closes each of the four sides, whose lengths alternate 2880 and 3880
        // as the inner faces do.
        assertEquals("-99,22;-1,1490;1,900;21,0;22,0;23,2000;24,0;-1,1490;-2,120;" + turn
                + "-1,2880;-2,120;" + turn + "-1,3880;-2,120;" + turn + "-1,2880;-2,120;" + turn, header.segString);
        // a header with no segments yet parses to none
        ArrayList<IntPoint> segs = new ArrayList<IntPoint>();
        new RoomHeader().parseSegString(segs);
        assertTrue(segs.isEmpty());
        File out = new File(folder.getRoot(), "room.xml");
        header.exportXml(editor.context, out.getPath());
        String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The exported area keeps three decimals, so 11.1744 is written as 11.174.
        assertTrue(xml.contains("<fArea v=\"11.174\"/>"));
        assertTrue(xml.contains("<nNumWall v=\"4\"/>"));
        assertTrue(xml.contains("<sSegString v=\"" + header.segString + "\"/>"));
    }
}
