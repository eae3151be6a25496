/*
 * Tests RoomListStore and some HouseExportUtil helpers. RoomListStore keeps a customer's rooms and
 * their resource files in an XML list under the customer directory. Stores are opened per customer
 * id and local flag and changed through add, mark and update calls that save the list, and
 * readHouse reads it back to show what reached disk. The tests cover resource status codes through
 * upload and sync, locking on save and reads during saves, room folder scans, merging a server
 * list, moving rooms from a temp customer, zipping, and naming and tag helpers.
 */
package com.renlalio.cloudlibrary.dao;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.HouseExportUtil;
import com.renlalio.cloudlibrary.entity.HouseBean;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomLabel;
import com.renlalio.cloudlibrary.service.NetWorkListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A customer's room list on disk and the exports built from it. */
@RunWith(RobolectricTestRunner.class)
public class RoomListStoreTest {

    @After
    public void offline() {
        // isConnected is a static flag shared by all tests, so a value set in one test would carry
        // into the next without this reset.
        NetWorkListenerService.isConnected = false;
    }

    /**
     * Writes a UTF-8 file under the customer directory, creating parent folders first, so tests
     * can lay out room files by hand.
     */
    private static File write(String cid, boolean local, String relative, String text) throws Exception {
        File file = new File(StoragePaths.getCustomerDirectory(cid, local), relative);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static RoomBean room(String id, String name) {
        return new RoomBean(id, name, name, "65");
    }

    /**
     * Reads a zip's entry names with the given charset and sorts them, so the comparison does not
     * depend on the order entries were written.
     */
    private static List<String> entries(String zip, String charset) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile file = new ZipFile(new File(zip), Charset.forName(charset))) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void resourcesKeepTheirStatesThroughTheFile() {
        RoomListStore store = new RoomListStore("c1", false);
        RoomBean room = room("r1", "主卧");
        store.addRoom(room);
        // The jpg is added with false and the xtd with true; both first adds succeed.
        assertTrue(store.addResource(room, "/r1/a.jpg", false));
        assertTrue(store.addResource(room, "/r1/plan.xtd", true));
        // Adding the same path again returns false and adds nothing.
        assertFalse(store.addResource(room, "/r1/plan.xtd", true));

        // On disk the xtd comes first, with type 1 and status 0, the jpg after it with status 3,
        // and the room status is 0.
        RoomBean read = RoomListStore.readHouse("c1", false).roomList.get(0);
        assertEquals("/r1/plan.xtd", read.resource.get(0).getPath());
        assertEquals("1", read.resource.get(0).getType());
        assertEquals("0", read.resource.get(0).getStatus());
        assertEquals("3", read.resource.get(1).getStatus());
        assertEquals("0", read.getRoom_status());

        // markResourceUploaded accepts a full path under the customer directory as well as a
        // room-relative one. After both calls the jpg has status 4 and the xtd status 5, and the
        // counts are 2 and 2.
        store.markResourceUploaded(StoragePaths.getCustomerDirectory("c1", false) + "/r1/a.jpg");
        store.markResourceUploaded("/r1/plan.xtd");
        RoomBean uploaded = RoomListStore.readHouse("c1", false).roomList.get(0);
        assertEquals("4", uploaded.resource.get(1).getStatus());
        assertEquals("5", uploaded.resource.get(0).getStatus());
        assertArrayEquals(new int[]{2, 2}, store.getResourceCounts());

        // Putting the jpg back to 3 and then marking the room synced sets the room status to 1 and
        // the jpg to 4.
        store.updateResourceStatus("/r1/a.jpg", "3");
        store.markRoomSynced(room);
        RoomBean synced = RoomListStore.readHouse("c1", false).roomList.get(0);
        assertEquals("1", synced.getRoom_status());
        assertEquals("4", synced.resource.get(1).getStatus());

        // With the network flag on, adding a resource to a room the store never added returns
        // false.
        NetWorkListenerService.isConnected = true;
        assertFalse(store.addResource(room("gone", "x"), "/gone/a.jpg", false));
    }

    @Test
    public void aSaveThatNeverGetsTheLockLeavesTheListAsItWas() throws Exception {
        RoomListStore store = new RoomListStore("c8", false);
        store.addRoom(room("r1", "主卧"));
        // The list file is cid.roomlist.xml in the customer directory.
        File file = new File(StoragePaths.getCustomerDirectory("c8", false), "c8.roomlist.xml");
        // another holder keeps the lock through all the retries
        try (FileChannel other = FileChannel.open(file.toPath(), StandardOpenOption.WRITE); FileLock lock = other.lock()) {
            // While another channel holds an exclusive lock, writeHouse returns false and the
            // saved one-room list stays readable.
            assertFalse(RoomListStore.writeHouse(file.getPath(), store.getHouse()));
        }
        assertEquals(1, RoomListStore.readHouse("c8", false).roomList.size());
    }

    @Test
    public void listReadWhileAnotherThreadSavesIt() throws Exception {
        RoomListStore store = new RoomListStore("c9", false);
        // Twenty addRoom calls, each saving the list, race with reads on this thread. No read may
        // throw, and once the writer ends all twenty rooms are on disk.
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                store.addRoom(room("r" + i, "主卧"));
            }
        });
        writer.start();
        while (writer.isAlive()) {
            RoomListStore.readHouse("c9", false);
        }
        writer.join();
        assertEquals(20, RoomListStore.readHouse("c9", false).roomList.size());
    }

    @Test
    public void folderScanAddsMissingRoomsAndFilesAndDropsEmptyOnes() throws Exception {
        // Local store for c2: one listed room with a resource whose file does not exist, saved
        // with room status 2.
        RoomListStore store = new RoomListStore("c2", true);
        RoomBean listed = room("r1", "主卧");
        store.addRoom(listed);
        store.addResource(listed, "/r1/lost.jpg", false);
        listed.setRoom_status("2");
        store.saveHouse();
        // On disk: a file in the listed room, and a new folder r2 holding a png, an empty jpg and
        // an amr.
        write("c2", true, "r1/a.jpg", "jpg");
        write("c2", true, "r2/b.png", "png");
        File empty = write("c2", true, "r2/empty.jpg", "");
        write("c2", true, "r2/note.amr", "amr");

        // The scan's first count is 2 for this layout. Afterwards the listed room is back at
        // status 0 and holds only the file that exists, with the missing one dropped.
        assertEquals(2, RoomListStore.scanRoomFolders("c2", true)[0]);
        HouseBean house = RoomListStore.readHouse("c2", true);
        assertEquals("0", house.roomList.get(0).getRoom_status());
        assertEquals(Arrays.asList("/r1/a.jpg"), Arrays.asList(house.roomList.get(0).resource.get(0).getPath()));
        // r2 becomes a new room with type 73 and the no-name string. Of its png, empty jpg and amr
        // only one becomes a resource, and the empty file is deleted.
        RoomBean found = house.roomList.get(1);
        assertEquals("73", found.room_type);
        assertEquals(YfApplication.getResString(R.string.CloudLibUtil_no_name), found.room_name);
        assertEquals(1, found.resource.size());
        assertFalse(empty.exists());
    }

    @Test
    public void serverListMergedIntoTheLocalOne() throws Exception {
        RoomListStore store = new RoomListStore("c3", false);
        RoomBean local = room("r1", "主卧");
        store.addRoom(local);
        store.addResource(local, "/r1/a.jpg", false);
        // The server list carries version 7, room r1 with two files at status 4 and one at status
        // 2, and a new room r2 named 书房.
        write("c3", false, "c3.list.xml", "<room_list customer_id=\"c3\" version=\"7\"><report/>"
                + "<room><room_id>r1</room_id><resource><file status=\"4\">a.jpg</file>"
                + "<file status=\"4\">b.jpg</file><file status=\"2\">c.jpg</file></resource></room>"
                + "<room><room_id>r2</room_id><room_name>书房</room_name><resource/></room></room_list>");
        // After the merge, r1 holds its local a.jpg plus the server's b.jpg but not c.jpg, which
        // has status 2, and r2 is appended with its name.
        store.mergeRoomList();
        assertEquals("7", store.getVersion());
        HouseBean house = RoomListStore.readHouse("c3", false);
        assertEquals(2, house.roomList.size());
        assertEquals(2, house.roomList.get(0).resource.size());
        assertEquals("/r1/b.jpg", house.roomList.get(0).resource.get(1).getPath());
        assertEquals("书房", house.roomList.get(1).room_name);
    }

    @Test
    public void roomsTransferredFromATempCustomerWithTheirFolders() throws Exception {
        RoomListStore temp = new RoomListStore("t1", true);
        RoomBean room = room("r1", "主卧");
        temp.addRoom(room);
        temp.addResource(room, "/r1/a.jpg", false);
        // The temp room's resource is marked uploaded before the transfer, so the status check
        // after it shows the reset.
        temp.markResourceUploaded("/r1/a.jpg");
        write("t1", true, "r1/a.jpg", "jpg");

        // The room folder moves from t1's local directory to f1's and is gone from t1, and the
        // moved resource reads back at status 3.
        assertTrue(new RoomListStore("f1", false).transferRooms("t1", "f1"));
        assertTrue(new File(StoragePaths.getCustomerDirectory("f1", false), "r1/a.jpg").isFile());
        assertFalse(new File(StoragePaths.getCustomerDirectory("t1", true), "r1").exists());
        RoomBean moved = RoomListStore.readHouse("f1", false).roomList.get(0);
        assertEquals("3", moved.resource.get(0).getStatus());
    }

    @Test
    public void zipsLeaveOutListsThumbsAndOtherZips() throws Exception {
        RoomListStore store = new RoomListStore("c5", false);
        store.addRoom(room("r1", "主卧"));
        write("c5", false, "r1/a.jpg", "jpg");
        write("c5", false, "r1/a.thumb", "t");
        write("c5", false, "r1/a.xml", "<root/>");
        write("c5", false, "old.zip", "z");
        // The zip is written as cid.zip in the customer directory. The room list, thumb files and
        // other zips are left out, while an xml inside a room folder is kept.
        assertTrue(RoomListStore.zipRoomFiles("c5", false, new StringBuilder()));
        String dir = StoragePaths.getCustomerDirectory("c5", false);
        assertEquals(Arrays.asList("r1/a.jpg", "r1/a.xml"), entries(dir + "/c5.zip", "UTF-8"));
    }

    @Test
    public void roomNamesTagsAndAudioFilesOfARoom() throws Exception {
        List<RoomBean> rooms = new ArrayList<RoomBean>(Arrays.asList(room("1", "主卧"), room("2", "主卧.1")));
        // 主卧 and 主卧.1 are taken, so the next free suffix gives 主卧.2; a name not in use comes back
        // unchanged.
        assertEquals("主卧.2", RoomListStore.uniqueRoomName(rooms, "主卧"));
        assertEquals("书房", RoomListStore.uniqueRoomName(rooms, "书房"));

        YfApplication app = YfApplication.getInstance();
        // Group names come from the app's own strings, so parsing matches them; the items of the
        // base group come back as getTag_r.
        File tags = write("c6", false, "r1/r1tag.xml", "<root><group name=\"" + app.getString(R.string.common_base)
                + "\"><item>吊顶</item><item>地暖</item></group><group name=\"" + app.getString(R.string.common_price)
                + "\"><item>1</item><item>2</item></group><comment>备注</comment></root>");
        RoomLabel label = HouseExportUtil.parseRoomLabel(app, tags.getPath());
        assertEquals(Arrays.asList("吊顶", "地暖"), label.getTag_r());
        // A missing tag file yields null rather than an exception.
        assertNull(HouseExportUtil.parseRoomLabel(app, tags.getPath() + ".missing"));

        write("c6", false, "r1/a.amr", "a");
        write("c6", false, "r1/b.MP3", "b");
        // With r1tag.xml, a.amr and b.MP3 in the folder, listAudioFiles returns one file.
        assertEquals(1, HouseExportUtil.listAudioFiles(tags.getParent()).length);
        assertNull(HouseExportUtil.getFilterOptions(app, 80).get("r"));
    }
}
