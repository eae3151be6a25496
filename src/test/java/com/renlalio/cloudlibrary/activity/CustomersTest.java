/*
 * Robolectric tests for the customer work: the home tabs, the customer info screen, temporary
 * customers, merging, group texting, the discovery and me tabs, and room deletion. Before each
 * test a user is logged in through ServerData. Each test seeds customers through CustomerDao with
 * customer(), opens HomepageActivity on a tab with home(), and drives lists, dialogs and the
 * screens they start. It checks the intents those screens start, the toasts, the stored records
 * and the server files under customers/ and lost/. visible() searches only views that are shown,
 * so a hidden part of the window with a matching id is never picked.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.customview.ECSegmentedControl;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.SettingsStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renlalio.cloudlibrary.ServerData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer jobs, from the home screen's tabs through the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        // Runs before every test so each one starts with a logged-in session and its token.
        ServerData.loggedIn();
    }

    /**
     * Builds and stores a customer whose phone is "138" plus the cid, so "s2" gets "138s2", which
     * the dial and text URIs later expect. read becomes true only when accessed is above 0.
     */
    private static Customer customer(String cid, String name, String status, boolean temp, long accessed) {
        Customer customer = new Customer(cid);
        customer.setCname(name);
        customer.setCtel("138" + cid);
        customer.setCstatus(status);
        customer.setTemp(temp);
        customer.setLastAccessTime(accessed);
        customer.read = accessed > 0;
        CustomerDao.addCustomer(customer);
        return customer;
    }

    /** A room of the customer's, with its folder. */
    private static void room(Customer customer) {
        // The room needs both a folder under the customer's directory and a record in the room
        // list, so that screens counting rooms and folders both see it.
        new File(StoragePaths.getCustomerDirectory(customer.getCid(), customer.isTemp()), "room1").mkdirs();
        new RoomListStore(customer.getCid(), customer.isTemp()).addRoom(new RoomBean("room1", "主卧", "主卧", "65"));
    }

    /**
     * Tab indexes run 0 measure, 1 customers, 2 discovery and 3 me. The main looper runs after
     * setup and after the click, so lists are loaded before the test reads them.
     */
    private HomepageActivity home(int tab) {
        HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        idle();
        activity.findViewById(new int[]{R.id.tab_measure, R.id.tab_customers, R.id.tab_discovery, R.id.tab_me}[tab])
                .performClick();
        idle();
        return activity;
    }

    private static View visible(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    /** The view with this id inside a shown (not hidden) part of the window. */
    private static View find(View view, int id) {
        // Stopping at any view that is not VISIBLE skips its whole subtree, so a match inside a
        // hidden parent is not returned.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the adapter, not the laid-out rows, so every item counts; items must be Customer or
     * the cast fails.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Customer) list.getAdapter().getItem(i)).getCname());
        }
        return names;
    }

    private static void click(ListView list, int position) {
        // The row view comes from the adapter because the list may not have laid out children; the
        // position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The latest dialog of the platform's kind (the code's android.app.AlertDialog). */
    private static android.app.AlertDialog platformDialog() {
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void customersTabGroupsSearchesOpensInfoAndNewTempCustomerAndSyncs() throws Exception {
        customer("t1", "Temp", "", true, 0);
        customer("p2", "Bob", CustomerDao.STATUS_PENDING, false, 0);
        customer("p1", "Ann", CustomerDao.STATUS_PENDING, false, 0);
        customer("p3", "Cid", CustomerDao.STATUS_PENDING, false, 5);
        customer("d1", "Dan", CustomerDao.STATUS_PROCESSED, false, 0);
        HomepageActivity activity = home(1);
        ListView list = (ListView) visible(activity, R.id.listview_contacts);
        // Only the temporary customer shows on the first segment.
        assertEquals("[Temp]", names(list).toString());
        assertNotNull(visible(activity, R.id.fl_sync_customer));

        ECSegmentedControl tabs = (ECSegmentedControl) visible(activity, R.id.contacts_header);
        tabs.getChildAt(1).performClick();
        // Cid, the only one with an access time, comes first; Ann comes before Bob although Bob
        // was added first.
        assertEquals("[Cid, Ann, Bob]", names(list).toString());
        assertNull(visible(activity, R.id.fl_new_temp_customer));

        EditText search = (EditText) visible(activity, R.id.edit_search);
        search.setText("D");
        // While the pending segment is shown, "D" finds only Dan, who is processed.
        assertEquals("[Dan]", names(list).toString());
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        search.requestFocus();
        // A touch at (1, 1), away from the search box, must take focus from it.
        activity.dispatchTouchEvent(outside);
        assertFalse(search.hasFocus());

        click(list, 0);
        Intent info = next(activity);
        assertEquals(CustomerInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("d1", info.getStringExtra("customerId"));
        // the clear button, the box's focus already gone, shows the tab's list again
        visible(activity, R.id.imgv_delete).performClick();
        assertEquals("[Cid, Ann, Bob]", names(list).toString());

        search.setText("");
        tabs.getChildAt(0).performClick();
        visible(activity, R.id.fl_new_temp_customer).performClick();
        Intent temp = next(activity);
        assertEquals(TempCustomerActivity.class.getName(), temp.getComponent().getClassName());
        // The new temporary customer is stored before the result arrives, so the refresh on
        // RESULT_OK lists two.
        customer("t2", "Tmp2", "", true, 0);
        shadowOf(activity).receiveResult(temp, Activity.RESULT_OK, null);
        ServerData.await(() -> names(list).size() == 2);

        visible(activity, R.id.fl_sync_customer).performClick();
        View sync = ShadowDialog.getLatestDialog().findViewById(R.id.sync_customer_btn_sure);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sync_customer_et_order)).setText("A1");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sync_customer_et_phone)).setText("139");
        // The customer appears only after a second press, made after three seconds of main-looper
        // time.
        sync.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        sync.performClick();
        ServerData.await(() -> names(list).size() == 3);
        assertEquals("CRM同步客户", names(list).get(0));
    }

    @Test
    public void pullingTheCustomerListDownSyncsItFromTheServer() throws Exception {
        // The server's customer file for the logged-in user is what a pull loads.
        ServerData.write("customers/zhang.json", "[{\"cid\":\"s3\",\"cname\":\"Eve\",\"cstatus\":\"待处理\"}]");
        HomepageActivity activity = home(1);
        PreferenceStore.getInstance().putString("priv", "12");
        ((ECSegmentedControl) visible(activity, R.id.contacts_header)).getChildAt(1).performClick();
        ListView list = (ListView) visible(activity, R.id.listview_contacts);
        assertTrue(names(list).isEmpty());
        pull(list);
        // The pulled server customer replaces the empty pending list.
        ServerData.await(() -> names(list).equals(Arrays.asList("Eve")));

        // a 401 ends the pull (its header closes) and the login leads the home screen through its login branch
        PreferenceStore.getInstance().saveString("userToken", "stale");
        ShadowToast.reset();
        pull(list);
        ServerData.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.common_token_invalid), ShadowToast.getTextOfLatestToast());
        // A header height of 0 shows that the pull indicator has closed after the refusal.
        assertEquals(0, ((ViewGroup) visible(activity, R.id.refresh_view)).getChildAt(0).getLayoutParams().height);
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        PreferenceStore.getInstance().saveString("userToken", "token-zhang");
        ServerData.write("customers/zhang.json", "[{\"cid\":\"s4\",\"cname\":\"Fay\",\"cstatus\":\"待处理\"}]");
        // With a valid token and new server data, the login result makes the list reload with the
        // new customer.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        ServerData.await(() -> names(list).equals(Arrays.asList("Fay")));
    }

    /**
     * Sends a down at y = 10 and then a move and an up at y = 600, with times 0, 1 and 2: a
     * 590-pixel drag down that triggers a pull.
     */
    private static void pull(ListView list) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, i, actions[i], 10, i == 0 ? 10 : 600, 0));
        }
    }

    @Test
    public void measureTabShowsRecentCustomersNewestFirstAndRemovesOne() throws Exception {
        // Old was accessed 400 days ago, New now, Never at 0 and Tmp one second ago. The list
        // shows a fixed first row, then New, Tmp and Old, newest first; Never is left out because
        // its access time is 0.
        long now = System.currentTimeMillis();
        customer("r1", "Old", CustomerDao.STATUS_PENDING, false, now - 3600000L * 24 * 400);
        room(customer("r2", "New", CustomerDao.STATUS_PENDING, false, now));
        customer("r3", "Never", CustomerDao.STATUS_PENDING, false, 0);
        customer("t1", "Tmp", "", true, now - 1000);
        // a phone used by touch: a cleared focus goes to no view
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        HomepageActivity activity = home(0);
        ListView list = (ListView) visible(activity, R.id.listview_recent_customer);
        assertEquals("[官方团队, New, Tmp, Old]", names(list).toString());
        View oldRow = list.getAdapter().getView(3, null, list);
        // The 400-day-old row shows its access time with a slash instead of a short relative form.
        assertTrue(((TextView) oldRow.findViewById(R.id.tv_recently_accesstime)).getText().toString().contains("/"));
        ViewGroup oldRooms = oldRow.findViewById(R.id.ll_roomdetail);
        // A customer with no room shows the no-room text, and one with a room shows an image.
        assertEquals(app.getString(R.string.common_no_room), ((TextView) oldRooms.getChildAt(0)).getText().toString());
        ViewGroup newRooms = list.getAdapter().getView(1, null, list).findViewById(R.id.ll_roomdetail);
        assertTrue(newRooms.getChildAt(0) instanceof ImageView);

        EditText search = (EditText) visible(activity, R.id.edit_search);
        search.requestFocus();
        search.setText("Tm");
        assertEquals("[Tmp]", names(list).toString());
        // a tap on the clear button, outside the box (which drops its focus), shows them all again
        int[] clear = new int[2];
        visible(activity, R.id.imgv_delete).getLocationOnScreen(clear);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, clear[0] + 2, clear[1] + 2, 0));
        }
        idle();
        assertFalse(search.hasFocus());
        assertEquals("[官方团队, New, Tmp, Old]", names(list).toString());
        ((EditText) visible(activity, R.id.edit_search)).setText("");
        // Switching away and back reloads the measure tab before its rows are clicked.
        activity.findViewById(R.id.tab_customers).performClick();
        activity.findViewById(R.id.tab_measure).performClick();
        idle();

        // Position 1 is New, since position 0 holds the fixed first row.
        click(list, 1);
        Intent rooms = next(activity);
        assertEquals("com.renlalio.cloudlibrary.activity.RoomListActivity", rooms.getComponent().getClassName());
        assertEquals("r2", ((Customer) rooms.getSerializableExtra("customer")).getCid());

        // The long press offers a list whose first item removes the customer from the recent list.
        // The record stays, with its access time reset to 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        idle();
        android.app.AlertDialog delete = platformDialog();
        delete.getListView().performItemClick(delete.getListView().getAdapter().getView(0, null, null), 0, 0);
        idle();
        assertEquals("[官方团队, Tmp, Old]", names(list).toString());
        assertEquals(0, CustomerDao.findCustomerInAll("r2").getLastAccessTime());
    }

    private static CustomerInfoActivity info(String cid) {
        CustomerInfoActivity activity = Robolectric.buildActivity(CustomerInfoActivity.class,
                new Intent().putExtra("customerId", cid)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void customerInfoShowsDetailsOpensMapAndRoomsAndANotDealtCustomerLeavesTheList() throws Exception {
        ServerData.write("customers/zhang.json", "[{\"cid\":\"s1\",\"cname\":\"Ann\",\"cstatus\":\"待处理\"}]");
        customer("s1", "Ann", CustomerDao.STATUS_PENDING, false, 0);
        HomepageActivity home = home(1);
        ((ECSegmentedControl) visible(home, R.id.contacts_header)).getChildAt(1).performClick();
        ListView list = (ListView) visible(home, R.id.listview_contacts);
        click(list, 0);
        CustomerInfoActivity activity = Robolectric.buildActivity(CustomerInfoActivity.class, next(home)).setup().get();
        assertEquals("138s1", ((TextView) activity.findViewById(R.id.row_tel).findViewById(R.id.cvalue)).getText().toString());
        // The delete button is hidden for a server customer and shown for a temporary one.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_delete).getVisibility());

        // With location already granted, the address row opens a map intent at once, unlike the
        // temporary-customer test where a request with code 1 comes first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.row_address).performClick();
        assertEquals(Intent.ACTION_VIEW, next(activity).getAction());
        activity.findViewById(R.id.btn_rooms).performClick();
        assertEquals("s1", ((Customer) next(activity).getSerializableExtra("customer")).getCid());

        activity.findViewById(R.id.btn_not_deal).performClick();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.ck_2)).setChecked(true);
        platformDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Two confirms in a row: the reason dialog, then a second platform dialog.
        platformDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ServerData.await(activity::isFinishing);
        assertTrue(ServerData.read("lost/zhang.json").contains("价格太高"));
        // The customers tab drops the customer once it has been reported as not dealt.
        ServerData.await(() -> names(list).isEmpty());
    }

    @Test
    public void tempCustomerInfoAsksForLocationAndIsDeletedAfterTheConfirm() {
        customer("t9", "Tmp", "", true, 0);
        CustomerInfoActivity activity = info("t9");
        assertEquals(View.GONE, activity.findViewById(R.id.btn_not_deal).getVisibility());
        activity.findViewById(R.id.row_address).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied answer, from a request the user can no longer be asked, ends in the
        // never-ask-again toast.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_gps_neveraskagain), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_delete).performClick();
        // The negative button confirms the deletion.
        platformDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(CustomerDao.findCustomerInTemp("t9"));
    }

    @Test
    public void phonePopupDialsTextsAndSavesTheCustomerToContacts() throws Exception {
        customer("s2", "Bea", CustomerDao.STATUS_PENDING, false, 0);
        CustomerInfoActivity activity = info("s2");
        int[] buttons = {R.id.btn_dial, R.id.btn_send_message, R.id.btn_save_telephone};
        List<String> actions = new ArrayList<String>();
        for (int button : buttons) {
            activity.findViewById(R.id.row_tel).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
            Intent intent = next(activity);
            // The save button starts no activity, so its entry is null; it writes to contacts
            // instead.
            actions.add(intent == null ? null : intent.getAction() + " " + intent.getData());
        }
        assertEquals("[android.intent.action.DIAL tel:138s2, android.intent.action.SENDTO smsto:138s2, null]", actions.toString());
        ServerData.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.common_add_success), ShadowToast.getTextOfLatestToast());
        // Three inserts: the contact, its name and its phone.
        assertEquals(3, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void tempCustomerIsSavedToContactsAndUploadedToTheServer() throws Exception {
        // Auto-saving to contacts is switched on and allowed, so the upload also writes a contact.
        PreferenceStore.getInstance().putBoolean("AUTOCONTACTS", true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        TempCustomerActivity activity = Robolectric.buildActivity(TempCustomerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_name)).setText("Wu");
        ((EditText) activity.findViewById(R.id.et_tel)).setText("13900");
        activity.findViewById(R.id.rb_woman).performClick();
        activity.findViewById(R.id.btn_upload).performClick();
        ServerData.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent rooms = next(activity);
        Customer uploaded = (Customer) rooms.getSerializableExtra("customer");
        // The customer passed on carries the cid the server gave, not a temporary id.
        assertEquals("zhang-1", uploaded.getCid());
        assertTrue(uploaded.isWomen());
        // The upload moves the customer off the temporary list.
        assertTrue(CustomerDao.getTempCustomers().isEmpty());
        assertTrue(ServerData.read("customers/zhang.json").contains("Wu"));
        // the contact, its name and its phone: no row for the empty estate
        assertEquals(3, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void tempCustomerUploadRefusedForAnEndedSessionClosesTheWait() throws Exception {
        // Contacts saving is off, so only the refused upload is exercised.
        PreferenceStore.getInstance().putBoolean("AUTOCONTACTS", false);
        PreferenceStore.getInstance().saveString("userToken", "stale");
        TempCustomerActivity activity = Robolectric.buildActivity(TempCustomerActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_name)).setText("Wu");
        ((EditText) activity.findViewById(R.id.et_tel)).setText("13900");
        activity.findViewById(R.id.btn_upload).performClick();
        ServerData.await(activity::isFinishing);
        assertEquals(app.getString(R.string.common_token_invalid), ShadowToast.getTextOfLatestToast());
        // The waiting dialog must be closed even though the upload was refused.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tempCustomerIsMergedIntoAPickedServerCustomer() {
        Customer temp = customer("t5", "Tmp", "", true, 7);
        room(temp);
        // a room added on the room list, with no file in it yet
        RoomListActivity rooms = ServerData.roomList(temp);
        // The first item of the add dialog adds a second room, so the temporary customer has two.
        rooms.findViewById(R.id.btn_add_room).performClick();
        shadowOf(platformDialog()).clickOnItem(0);
        idle();
        customer("s5", "Ann", CustomerDao.STATUS_PROCESSED, false, 0);
        CustomerInfoActivity activity = info("t5");
        activity.findViewById(R.id.btn_merge).performClick();
        idle();
        ECSegmentedControl tabs = (ECSegmentedControl) visible(activity, R.id.contacts_header);
        // The merge picker shows its own three-segment header.
        assertEquals(3, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        ListView list = (ListView) visible(activity, R.id.listview_contacts);
        // the clear button, the box's focus already gone, shows the tab's list again
        ((EditText) visible(activity, R.id.edit_search)).setText("zz");
        visible(activity, R.id.imgv_delete).performClick();
        assertEquals("[Ann]", names(list).toString());
        click(list, 0);
        // The negative button confirms the merge.
        platformDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(CustomerDao.findCustomerInTemp("t5"));
        // The picked customer gets an access time, so it becomes recent.
        assertTrue(CustomerDao.findCustomerInAll("s5").getLastAccessTime() > 0);
        assertEquals(app.getString(R.string.common_operate_success), ShadowToast.getTextOfLatestToast());
        // Both rooms, the one with a folder and the one just added, move to the picked customer.
        assertEquals(2, new RoomListStore("s5", false).listRooms().size());
    }

    @Test
    public void pickedCustomersGetOneTextMessage() {
        // Group texting is switched on, so picked customers go into one message.
        PreferenceStore.getInstance().putBoolean("MULTISMS", true);
        customer("t6", "Tmp", "", true, 0);
        customer("s6", "Ann", CustomerDao.STATUS_PENDING, false, 0);
        customer("s7", "Bob", CustomerDao.STATUS_PENDING, false, 0);
        CustomerInfoActivity info = info("s6");
        info.findViewById(R.id.btn_group_sms).performClick();
        SelectCustomerActivity activity = Robolectric.buildActivity(SelectCustomerActivity.class, next(info)).setup().get();
        idle();
        ListView list = (ListView) visible(activity, R.id.listview_contacts);
        ((ECSegmentedControl) visible(activity, R.id.contacts_header)).getChildAt(1).performClick();
        // Row 0 is picked once and row 1 three times: on, off, on. Both rows end up picked, giving
        // both phones joined with ';'.
        click(list, 0);
        click(list, 1);
        click(list, 1);
        click(list, 1);
        activity.findViewById(R.id.btn_send_sms).performClick();
        assertEquals("smsto:138s6;138s7", next(activity).getData().toString());
    }

    @Test
    public void meTabShowsTheUserAndTheHeadPhotoFromTheServer() throws Exception {
        File file = ServerData.write("heads/zhang", "");
        // The empty file is replaced with a 3 by 2 JPEG, and the photo counts as loaded once its
        // bitmap is 3 pixels wide.
        Files.write(file.toPath(), ServerData.jpeg(3, 2));
        HomepageActivity activity = home(3);
        assertEquals("Zhang", ((TextView) visible(activity, R.id.tv_user_name)).getText().toString());
        assertEquals("zhang", ((TextView) visible(activity, R.id.tv_shejidao_ID)).getText().toString());
        // The version shown is the package's versionName.
        assertEquals("1.0.2", ((TextView) visible(activity, R.id.tv_current_version)).getText().toString());
        ImageView photo = (ImageView) visible(activity, R.id.imgv_user_photo);
        ServerData.await(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 3);
    }

    @Test
    public void discoveryTabShowsRowsBySwitchesAndAsksForLocationThenGps() {
        HomepageActivity activity = home(2);
        assertNull(visible(activity, R.id.rl_hxck));
        assertNull(visible(activity, R.id.rl_gtb));
        assertNotNull(visible(activity, R.id.rl_lc_magazine));
        assertNotNull(visible(activity, R.id.rl_yt));

        // With location off, granting the permissions leads to the dialog asking the user to turn
        // on GPS.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);
        activity.findViewById(R.id.rl_hxck).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 0 is PackageManager.PERMISSION_GRANTED, so both requested permissions are granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        idle();
        AlertDialog gps = dialog();
        assertEquals(app.getString(R.string.common_map_need_gps),
                ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(activity).getAction());
    }

    @Test
    public void magazineThatFailsToUnzipAfterTheHomeScreenClosedTellsNothing() throws Exception {
        // The served magazine file is not a zip, so unzipping it must fail.
        ServerData.write("magazine/magazine.zip", "not a zip");
        ActivityController<HomepageActivity> home = Robolectric.buildActivity(HomepageActivity.class).setup();
        idle();
        home.get().findViewById(R.id.tab_discovery).performClick();
        idle();
        // the unzip is held until the home screen has closed
        List<Runnable> unzip = new ArrayList<>();
        // Robolectric's AsyncTask work is caught here instead of run, so the unzip waits until the
        // test runs it.
        ShadowPausedAsyncTask.overrideExecutor(unzip::add);
        visible(home.get(), R.id.tv_install).performClick();
        ServerData.await(() -> !unzip.isEmpty());
        // The download has finished, so only the unzip is held.
        assertTrue(SettingsStore.isDownloadComplete(app));
        ShadowToast.reset();
        // The home screen is torn down before the held unzip runs.
        home.pause().stop().destroy();
        unzip.forEach(Runnable::run);
        ServerData.settle();
        // The failed unzip after the screen closed shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    /** A contacts cursor with one row (raw contact 7) or none. */
    private static BaseCursor rows(boolean one) {
        // Only moveToFirst, getInt and close are given; the cursor has a row when `one` is true,
        // and its integer column always reads 7.
        return new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return one;
            }

            @Override
            public int getInt(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    public void tempCustomerGoesWithItsLastRoom() {
        Customer temp = customer("t8", "Tmp", "", true, 7);
        room(temp);
        // its phone is in no contact: no contact is deleted (raw contacts without a name stay)
        ShadowContentResolver contacts = shadowOf(app.getContentResolver());
        // The phone lookup finds no row, while the raw contacts query returns one row.
        contacts.setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows(false));
        contacts.setCursor(Uri.parse("content://com.android.contacts/raw_contacts"), rows(true));
        RoomListActivity activity = Robolectric.buildActivity(RoomListActivity.class,
                new Intent().putExtra("customer", temp)).setup().get();
        ListView rooms = activity.findViewById(R.id.lv_rooms);
        // Deletes the customer's only room; the positive button confirms it.
        rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.btn_room_delete).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(CustomerDao.findCustomerInTemp("t8"));
        // The customer goes along with its last room, and no contact is deleted.
        assertTrue(contacts.getDeleteStatements().isEmpty());
    }
}
