package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.activity.RoomListActivity;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.service.NetWorkListenerService;
import com.renlalio.cloudlibrary.service.SyncDataService;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.XmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static com.renlalio.cloudlibrary.ServerData.onMobileData;
import static com.renlalio.cloudlibrary.ServerData.roomList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer's rooms leaving the app (WeChat and QQ zips, text share, one-key upload) and coming back (migration). */
@RunWith(RobolectricTestRunner.class)
public class SharingAndUploadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        ServerData.loggedIn();
        ServerData.forgetFileProviderRoots();
    }

    /** A server customer with one room holding a photo (with its annotation XML and thumb) and a drawing. */
    static Customer customerWithRoom(String cid) throws Exception {
        Customer customer = new Customer(cid);
        customer.setCname("李四");
        customer.setCtel("138");
        RoomListStore store = new RoomListStore(cid, false);
        RoomBean room = new RoomBean("r1", "主卧", "主卧", "65");
        store.addRoom(room);
        store.addResource(room, "/r1/a.jpg", false);
        store.addResource(room, "/r1/plan.xtd", true);
        String dir = StoragePaths.getCustomerDirectory(cid, false) + "/r1/";
        new File(dir).mkdirs();
        Files.write(new File(dir + "a.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir + "a.thumb").toPath(), new byte[]{4});
        Files.write(new File(dir + "a.xml").toPath(), "<root/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir + "plan.xtd").toPath(), "<MData/>".getBytes(StandardCharsets.UTF_8));
        return customer;
    }

    @Test
    public void roomsZipGoesToWeChatThroughTheFileProvider() throws Exception {
        RoomListActivity activity = roomList(customerWithRoom("c1"));
        activity.findViewById(R.id.btn_send_weixin).performClick();
        ServerData.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mm", send.getPackage());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", zip.getAuthority());
        File file = new File(StoragePaths.getCustomerDirectory("c1", false), "李四-138.zip");
        assertTrue(zip.getPath().endsWith(file.getName()));
        assertEquals(Arrays.asList("主卧/a.jpg", "主卧/plan.xtd"), entries(file));
    }

    /** The entry names of a zip the helpers built (GBK names). */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile zipFile = new ZipFile(zip, Charset.forName("GBK"))) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        return names;
    }
    @Test
    public void roomsZipGoesToQqMyComputerThroughTheFileProvider() throws Exception {
        RoomListActivity activity = roomList(customerWithRoom("c4"));
        onMobileData();
        activity.findViewById(R.id.btn_send_computer).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        ServerData.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.tencent.mobileqq", send.getPackage());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", zip.getAuthority());
        assertEquals(Arrays.asList("主卧/a.jpg", "主卧/plan.xtd"), entries(new File(StoragePaths.getCustomerDirectory("c4", false), "李四-138.zip")));
    }

    @Test
    public void textSharedToQqOrRewritten() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.lc_report);
        activity.setContentView(anchor);
        final boolean[] rewrite = new boolean[1];
        ShareHelper.showShareMenu(activity, "客厅 3.6 米", v -> rewrite[0] = true);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.btn_qq_share).performClick();
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", qq.getComponent().getClassName());
        assertEquals("客厅 3.6 米", qq.getStringExtra(Intent.EXTRA_TEXT));

        ShareHelper.showShareMenu(activity, "客厅 3.6 米", v -> rewrite[0] = true);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_rewrite).performClick();
        assertTrue(rewrite[0]);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the one-key upload from the room list, on mobile data after the confirmation. */
    private ServiceController<NetWorkListenerService> oneKeyUpload(RoomListActivity activity) {
        onMobileData();
        activity.findViewById(R.id.btn_onekey_upload).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("useMobileUpload", false));
        return Robolectric.buildService(NetWorkListenerService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void oneKeyUploadSendsTheFilesNotYetUploadedAndMarksThem() throws Exception {
        RoomListActivity activity = roomList(customerWithRoom("c2"));
        ServiceController<NetWorkListenerService> service = oneKeyUpload(activity);
        assertEquals(app.getString(R.string.common_start_onekey_upload), ShadowToast.getTextOfLatestToast());
        ServerData.await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(NetWorkListenerService.isRunning);

        assertEquals("\u0001\u0002\u0003", ServerData.read("rooms/zhang/c2/r1/a.jpg"));
        assertEquals("<MData/>", ServerData.read("rooms/zhang/c2/r1/plan.xtd"));
        RoomBean room = RoomListStore.readHouse("c2", false).roomList.get(0);
        assertEquals("1", room.getRoom_status());
        assertEquals("5", room.resource.get(0).getStatus());
        assertEquals("5", room.resource.get(1).getStatus());
        shadowOf(Looper.getMainLooper()).idle();
        ListView rooms = activity.findViewById(R.id.lv_rooms);
        TextView files = rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.tv_room_files);
        assertEquals(app.getString(R.string.room_files, 2, 2), files.getText().toString());

        activity.findViewById(R.id.btn_onekey_upload).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.common_no_resource_to_upload), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadRefusedByTheServerStopsWithFilesStillPending() throws Exception {
        RoomListActivity activity = roomList(customerWithRoom("c3"));
        PreferenceStore.getInstance().saveString("userToken", "expired");
        ServiceController<NetWorkListenerService> service = oneKeyUpload(activity);
        ServerData.await(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.onekey_upload_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("3", RoomListStore.readHouse("c3", false).roomList.get(0).resource.get(1).getStatus());
        service.destroy();
    }

    @Test
    public void customersAndRoomFilesComeDownAfterThePrompts() throws Exception {
        ServerData.write("customers/zhang.json", "[{\"cid\":\"c9\",\"cname\":\"赵六\",\"cstatus\":\"待处理\",\"username\":\"zhang\"}]");
        ServerData.write("rooms/zhang/c9/rooms.json",
                "[{\"room_id\":\"r1\",\"room_name\":\"书房\",\"room_type\":\"68\",\"files\":{\"a.jpg\":\"4\"}}]");
        ServerData.write("rooms/zhang/c9/r1/a.jpg", "photo");
        CustomerDao.syncCustomersFromJson(app, XmlUtils.xmlToJson("<root><retcode>0</retcode>"
                + "<customer cid=\"c8\" cname=\"钱七\" cstatus=\"待处理\"/></root>").getJSONObject("root"));
        RoomListStore local = new RoomListStore("c8", false);
        RoomBean room = new RoomBean("r0", "主卧", "主卧", "65");
        local.addRoom(room);
        local.addResource(room, "/r0/b.jpg", false);

        SyncDataService service = Robolectric.buildService(SyncDataService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncDataService.class),
                service.onBind(new Intent()));
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        new DataMigrateHelper(activity).startMigrate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.DataCenterActivity_has_photo_not_upload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        onMobileData();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.DataCenterActivity_no_wifi),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);

        File photo = new File(StoragePaths.getCustomerDirectory("c9", false), "r1/a.jpg");
        ServerData.await(() -> shadowOf(app).getUnboundServiceConnections().size() == 1);
        assertEquals("photo", new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8));
        assertEquals("赵六", CustomerDao.findCustomer("c9", false).getCname());
        RoomBean migrated = RoomListStore.readHouse("c9", false).roomList.get(0);
        assertEquals("书房", migrated.room_name);
        assertEquals("/r1/a.jpg", migrated.resource.get(0).getPath());
        assertEquals("4", migrated.resource.get(0).getStatus());
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
