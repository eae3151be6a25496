/*
 * Checks that loading photos from the media content provider files them under their parent
 * folder's name and under the all-photos album, and keeps each row's orientation. A fake
 * ContentProvider registered under the "media" authority serves two rows (id, path, orientation)
 * built from a static folder that the test sets before registering it. The test writes a one-byte
 * file at each path so the rows point at real files. It asserts folder and album sizes, then the
 * orientations in cursor order.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryManagerTest {

    /** The device's picture index: two photos in the camera folder, one stored upside down. */
    public static class Pictures extends ContentProvider {
        /**
         * Shared between the test and the provider instance Robolectric creates, so it must be set
         * before the provider is queried.
         */
        static String folder;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Uses the caller's projection as the column list; MatrixCursor.addRow throws if the
            // projection does not have exactly three columns to match id, path and orientation.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only image-media URIs get rows; any other query returns an empty cursor with the
            // requested columns.
            if (uri.getPath().contains("images/media")) {
                cursor.addRow(new Object[]{1, folder + "/a.jpg", 180});
                cursor.addRow(new Object[]{2, folder + "/b.jpg", 90});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumsGroupedByFolderWithEachPhotosRotation() throws Exception {
        // The folder is named "Camera" so that the album key the test asserts on is that plain
        // name, whatever the temp prefix is.
        File camera = Files.createTempDirectory("DCIM").resolve("Camera").toFile();
        camera.mkdirs();
        Files.write(new File(camera, "a.jpg").toPath(), new byte[]{1});
        Files.write(new File(camera, "b.jpg").toPath(), new byte[]{1});
        Pictures.folder = camera.getPath();
        // Registers under "media", the MediaStore authority, so the manager's queries reach this
        // provider.
        Robolectric.setupContentProvider(Pictures.class, "media");

        PhotoGalleryManager gallery = PhotoGalleryManager.getInstance();
        gallery.loadPhotos();
        assertEquals(2, gallery.getPhotosInFolder("Camera").size());
        assertEquals(2, gallery.getPhotosInFolder(YfApplication.getResString(R.string.common_all_photo)).size());
        // Index 0 is a.jpg (180) and index 1 is b.jpg (90), so these checks also require the
        // manager to keep the cursor's row order.
        assertEquals(180, gallery.getPhotosInFolder("Camera").get(0).getOrientation());
        assertEquals(90, gallery.getPhotosInFolder("Camera").get(1).getOrientation());
    }
}
