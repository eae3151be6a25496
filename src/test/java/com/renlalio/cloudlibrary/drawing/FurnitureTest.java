package com.renlalio.cloudlibrary.drawing;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * E6: furniture from the data_furs catalog and its model assets, placed against a wall and turned.
 */
@RunWith(RobolectricTestRunner.class)
public class FurnitureTest {

    @Test
    public void catalogBedIsPlacedAgainstTheWallAndTurned() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StorageBridge.Catalog bedroom = GlobalConfig.getInstance(app).getSettings()
                .parseCatalog("data_furs").subCatalog("a0", "1");
        String[] keys = bedroom.listNames("key");
        assertArrayEquals(new String[]{"fur_bed", "fur_wardrobe", "fur_desk"}, keys);
        for (String key : keys)
            assertNotEquals(0, app.getResources().getIdentifier(key, "drawable", app.getPackageName()));

        Editor editor = PlanFileTest.newEditor();
        PlanFileTest.room(editor);
        editor.buildRoom();
        FurnModel bed = new FurnModel(Integer.parseInt(bedroom.findItem("fur_bed", "model")));
        editor.furns.add(bed);
        DrawingUtil.loadModels(editor.furns, editor.context, new HashMap<Integer, DrawingModel>());
        assertEquals(1800, bed.floorplan.dimension.x, 0);
        bed.size.copyFrom(bed.floorplan.dimension);
        Matrix4 at = new Matrix4();
        at.setTranslation(new Vector32(2000, 2500, 0));
        bed.applyTransform(at);
        bed.updateFrom(false, editor.zoomData);

        // the head of the bed goes against the inner face of the top wall (y = 3000 - 60)
        bed.placeOn(editor, 1000);
        assertEquals(2000, bed.insertPoint.x, 1e-6);
        assertEquals(2940, bed.insertPoint.y, 1e-6);
        assertEquals(2940, bed.bounds.max.y, 1e-6);
        assertEquals(940, bed.bounds.min.y, 1e-6);

        bed.rotate(bed.insertPoint, Math.PI / 2);
        assertEquals(Math.PI / 2, Geometry.getRotationAngle(bed.matrix), 1e-9);
        assertEquals(2940, bed.matrix.values[1][3], 1e-6);
    }
}
