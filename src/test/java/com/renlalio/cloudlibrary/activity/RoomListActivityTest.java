/*
 * Drives the room list of one customer and the screens it opens: adding and deleting rooms, taking
 * a photo into a room, recording and playing voice notes on the photo wall, viewing a photo full
 * screen, annotating and saving it, and sharing the customer's export. Each test opens the list
 * through ServerData.roomList for its own customer id and works through the first row with
 * clickInRow. Results are checked on screen and in the house data read back with RoomListStore.
 * Camera results are simulated by writing a JPEG to the file named in the camera intent and then
 * returning RESULT_OK, so the activities process a real file. Background work is drained with idle
 * or waited on with ServerData.await.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.businessutil.HouseExportUtil;
import com.renlalio.cloudlibrary.customview.RecordDialog;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.drawing.Label;
import com.renlalio.cloudlibrary.drawing.Polyline;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.cloudlibrary.fragment.ImageDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipFile;

import static com.renlalio.cloudlibrary.ServerData.idle;
import static com.renlalio.cloudlibrary.ServerData.roomList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room list and what it opens: rooms, photos, the photo wall with voice notes, annotations. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.renlalio.cloudlibrary.businessutil")
public class RoomListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every RoomListStore.readHouse below passes the same cid and temp flag as the customer it
     * reads, for example c1 with true.
     */
    static Customer customer(String cid, boolean temp) {
        Customer customer = new Customer(cid);
        customer.setCname("王先生");
        customer.setTemp(temp);
        return customer;
    }

    /** Each test has its own storage folders: FileProvider reads this test's roots. */
    @Before
    public void clearFileProviderRoots() {
        ServerData.forgetFileProviderRoots();
    }

    /** Adds a room of the first type through the add-room dialog. */
    private static void addRoom(RoomListActivity activity) {
        activity.findViewById(R.id.btn_add_room).performClick();
        // Item 0 of the type dialog is the first room type, so adding twice gives two rooms of
        // that type.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        idle();
    }

    private static void clickInRow(RoomListActivity activity, int id) {
        ListView list = activity.findViewById(R.id.lv_rooms);
        // getView builds a fresh row for position 0 whose controls still reach the activity, so
        // every test acts on the first room.
        list.getAdapter().getView(0, null, list).findViewById(id).performClick();
        idle();
    }

    /** The photo file the last camera intent writes to. */
    private static File cameraOutput(Activity activity, String roomDirectory) {
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Only the last segment of the output URI, the file name, is used, resolved in the room
        // directory the caller computes.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        return new File(roomDirectory, output.getLastPathSegment());
    }

    @Test
    public void roomsAddedWithTheirIconsThenDeleted() {
        Customer customer = customer("c1", true);
        RoomListActivity activity = roomList(customer);
        addRoom(activity);
        addRoom(activity);

        HouseBean house = RoomListStore.readHouse("c1", true);
        assertEquals(2, house.roomList.size());
        assertEquals("主卧", house.roomList.get(0).room_name);
        // A second room of the same type gets the first room's name with .1 appended.
        assertEquals("主卧.1", house.roomList.get(1).room_name);
        assertEquals("65", house.roomList.get(1).room_type);
        ListView list = activity.findViewById(R.id.lv_rooms);
        assertEquals(2, list.getCount());
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.imgv_room_icon);
        // The row icon is the drawable for the room's type.
        assertEquals(R.drawable.zhurenfang, shadowOf(icon.getDrawable()).getCreatedFromResId());

        clickInRow(activity, R.id.btn_room_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting only marks the stored room, which stays in the house data, while the list hides
        // it and drops from 2 rows to 1.
        assertTrue(RoomListStore.readHouse("c1", true).roomList.get(0).isDelete());
        assertEquals(1, list.getCount());
    }

    @Test
    public void photoTakenIntoARoomIsShrunkAndListed() throws Exception {
        Customer customer = customer("c2", false);
        RoomListActivity activity = roomList(customer);
        addRoom(activity);
        clickInRow(activity, R.id.btn_room_camera);
        // The first camera click comes before any permission is granted; the denial is then
        // delivered directly under request code 9 and must produce the never-ask-again toast.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_camera_neveraskagain), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Total memory is fixed before the capture; with this setting the 3200 by 2400 capture
        // below must end up 1600 pixels wide, half its width.
        memory.totalMem = 2048L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        clickInRow(activity, R.id.btn_room_camera);
        RoomBean room = RoomListStore.readHouse("c2", false).roomList.get(0);
        File photo = cameraOutput(activity, RoomListActivity.roomDirectory(customer, room));
        Files.write(photo.toPath(), ServerData.jpeg(3200, 2400));
        // The result intent only carries the capture action; the activity reads the file it named
        // itself.
        shadowOf(activity).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);

        RoomResourceBean resource = RoomListStore.readHouse("c2", false).roomList.get(0).resource.get(0);
        // The stored path is relative, made of the room id and the file name.
        assertEquals("/" + room.room_id + "/" + photo.getName(), resource.getPath());
        assertEquals("3", resource.getStatus());
        assertEquals("4", resource.getType());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is decoded, which is enough to read the stored width.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        assertEquals(1600, bounds.outWidth);
    }

    private PhotoWallActivity photoWall(RoomListActivity roomList) {
        // The photos button starts PhotoWallActivity; its own intent is used to build the wall so
        // it gets the same extras.
        clickInRow(roomList, R.id.btn_room_photos);
        Intent intent = shadowOf(roomList).getNextStartedActivity();
        PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, intent).setup().get();
        idle();
        return wall;
    }

    @Test
    public void voiceNotesKeptOverFiveSecondsThenPlayedAndStopped() throws Exception {
        Customer customer = customer("c3", false);
        RoomListActivity roomList = roomList(customer);
        addRoom(roomList);
        PhotoWallActivity wall = photoWall(roomList);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        wall.findViewById(R.id.btn_record).performClick();
        // Finishing the recording right away is rejected as too short.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_record_finish).performClick();
        idle();
        assertEquals(app.getString(R.string.common_record_to_short), ShadowToast.getTextOfLatestToast());

        wall.findViewById(R.id.btn_record).performClick();
        RecordDialog dialog = (RecordDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        File note = new File(RoomListActivity.roomDirectory(customer,
                RoomListStore.readHouse("c3", false).roomList.get(0)), "note.amr");
        // A one-byte note.amr is placed in the room directory, and the clock then advances six
        // seconds, past the five-second minimum, before the dialog is dismissed.
        Files.write(note.toPath(), new byte[]{1});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        dialog.dismiss();
        idle();
        assertEquals(app.getString(R.string.common_record_has_save), ShadowToast.getTextOfLatestToast());

        ListView audios = wall.findViewById(R.id.lv_audios);
        assertEquals(1, audios.getCount());
        // Registering a ten-second media entry for the note's path lets ShadowMediaPlayer play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        android.view.View row = audios.getAdapter().getView(0, null, audios);
        // The first click starts playback and swaps the row icon to the stop image; the second
        // stops it and restores the audio icon.
        audios.performItemClick(row, 0, 0);
        ImageView icon = row.findViewById(R.id.imgv_audio);
        assertEquals(R.drawable.playstop, shadowOf(icon.getDrawable()).getCreatedFromResId());
        audios.performItemClick(row, 0, 0);
        assertEquals(R.drawable.audio, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** A drag over the photo through the given photo pixels (x, y pairs); one pair is a tap. */
    private static void drag(ImageView view, float... xy) {
        // mapPoints turns photo pixels into view coordinates in place through the image matrix, so
        // the same numbers hit the same photo spots whatever scaling the view applies.
        view.getImageMatrix().mapPoints(xy);
        for (int i = 0; i < xy.length; i += 2) {
            // The first point is the touch down and the rest are moves; the up is sent at the last
            // point, so a single pair gives a down and an up in one place, a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** The first stroke red, the deleted one gone (the photo is black), the labelled line yellow (near, as JPEG keeps them). */
    private static void assertAnnotated(Bitmap bitmap) {
        // Checks (200,100) on the first stroke, (200,250) on the deleted line and (350,400) on the
        // labelled line.
        int[] xy = {200, 100, 200, 250, 350, 400};
        int[] colors = {Color.RED, Color.BLACK, Color.YELLOW};
        for (int i = 0; i < colors.length; i++) {
            // The mask keeps alpha and the top two bits of each channel, so small JPEG shifts
            // still pass: red 0xffff0000 masks to 0xffc00000, and a saved pixel of 0xfff01010
            // masks to the same value.
            assertEquals(colors[i] & 0xffc0c0c0, bitmap.getPixel(xy[2 * i], xy[2 * i + 1]) & 0xffc0c0c0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallPhotoShownFullScreenThenAnnotatedSavedAndShared() throws Exception {
        Customer customer = customer("c4", false);
        RoomListActivity roomList = roomList(customer);
        addRoom(roomList);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhotoWallActivity wall = photoWall(roomList);
        wall.findViewById(R.id.btn_take_photo).performClick();
        RoomBean room = RoomListStore.readHouse("c4", false).roomList.get(0);
        File photo = cameraOutput(wall, RoomListActivity.roomDirectory(customer, room));
        // An 800 by 600 photo covers every point the strokes and checks use.
        Files.write(photo.toPath(), ServerData.jpeg(800, 600));
        shadowOf(wall).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);

        android.widget.GridView photos = wall.findViewById(R.id.gv_photos);
        assertEquals(1, photos.getCount());
        // A tap opens the photo full screen in an ImageDetailFragment whose image view is tagged
        // with the file URI.
        photos.performItemClick(null, 0, 0);
        idle();
        Fragment detail = wall.getSupportFragmentManager().findFragmentById(R.id.fl_image_detail);
        assertTrue(detail instanceof ImageDetailFragment);
        assertEquals("file://" + photo.getPath(), detail.getView().findViewById(R.id.image_browser).getTag());

        // A long press opens the photo editor with the photo's intent.
        photos.getOnItemLongClickListener().onItemLongClick(photos, null, 0, 0);
        Intent modify = shadowOf(wall).getNextStartedActivity();
        ModifyPhotoActivity activity = Robolectric.buildActivity(ModifyPhotoActivity.class, modify).setup().get();
        ImageView image = activity.findViewById(R.id.imgv_modify_photo);
        // Two lines are drawn, at y 100 and y 250, then a tap lands on the second line before the
        // delete button, after which that line is gone.
        drag(image, 100, 100, 200, 100, 300, 100);
        drag(image, 100, 250, 300, 250);
        drag(image, 200, 250);
        activity.findViewById(R.id.btn_delete_annotation).performClick();
        ((CheckBox) activity.findViewById(R.id.cb_label_line)).setChecked(true);
        // With label mode on, this drag draws a line at y 400 and asks for its text in a dialog;
        // the text 2400 becomes its label.
        drag(image, 100, 400, 600, 400);
        androidx.appcompat.app.AlertDialog text = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) text.findViewById(R.id.custom)).getChildAt(0)).setText("2400");
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.btn_save_photo).performClick();
        // Saved copies go to the picture folder four directory levels above the photo file.
        File pictures = new File(photo.getParentFile().getParentFile().getParentFile().getParentFile(), "picture");
        assertAnnotated(BitmapFactory.decodeFile(pictures.listFiles()[0].getPath()));

        ArrayList<Label> labels = new ArrayList<Label>();
        // Annotations are kept beside the photo in an XML file of the same name, which is why the
        // reopened editor below shows them again.
        HouseExportUtil.loadAnnotationsXml(photo.getPath().replace(".jpg", ".xml"), labels, new ArrayList<Polyline>());
        assertEquals("2400", labels.get(0).label);
        activity = Robolectric.buildActivity(ModifyPhotoActivity.class, modify).setup().get();
        // The editor rebuilt from the same intent must redraw the saved strokes.
        assertAnnotated(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgv_modify_photo)).getDrawable()).getBitmap());

        // Clearing earlier starts makes sure the activity waited for is the share intent.
        shadowOf(roomList).clearNextStartedActivities();
        roomList.findViewById(R.id.btn_send_weixin).performClick();
        ServerData.await(() -> shadowOf(roomList).peekNextStartedActivity() != null);
        Uri sent = shadowOf(roomList).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream names a zip in the customer's folder; entry names are read as GBK so
        // the room-folder entry is found, and the zipped photo must carry the annotations too.
        try (ZipFile zip = new ZipFile(new File(StoragePaths.getCustomerDirectory("c4", false), sent.getLastPathSegment()), Charset.forName("GBK"))) {
            assertAnnotated(BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("主卧/" + photo.getName()))));
        }
    }
}
