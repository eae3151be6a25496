/*
 * Runs CustomerSync against the local server that ServerData drives, with a logged-in user and a
 * live HomepageActivity. Customer lists written as JSON on the server side reach CustomerCache
 * through login or a refresh. The reply's status picks a dialog, silence or a failure toast, and a
 * bad token or an unreachable URL leads to login or a toast. Temp customers come from push and
 * site requests, broadcasts reload lists or ask for storage permission, and the order list and
 * customer upload use the same server. Every request is asynchronous, so checks wait with await or
 * settle.
 */
package com.renlalio.cloudlibrary.dao;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.activity.LoginActivity;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.businessutil.LoginSessionUtil;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileIoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync from the server and the refresh broadcasts; order list and customer upload. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSyncTest {

    /**
     * Three customers of one user, one per status; only the first is pending, so login must yield
     * exactly one pending customer.
     */
    private static final String CUSTOMERS = "[{\"cid\":\"c1\",\"cname\":\"王一\",\"cstatus\":\"待处理\",\"username\":\"zhang\"},"
            + "{\"cid\":\"c2\",\"cname\":\"王二\",\"cstatus\":\"已处理\",\"username\":\"zhang\"},"
            + "{\"cid\":\"c3\",\"cname\":\"王三\",\"cstatus\":\"已流失\",\"username\":\"zhang\"}]";

    private final Application app = RuntimeEnvironment.getApplication();
    private HomepageActivity homepage;

    @Before
    public void loggedIn() throws Exception {
        // Logs in before the homepage is built, so the homepage's own startup requests run with a
        // valid session.
        ServerData.loggedIn();
        PreferenceStore.getInstance().putBoolean("MEASURE_TIP", false);
        homepage = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // The homepage's startup requests finish and their toasts are cleared, so each test sees
        // only what it causes itself.
        ServerData.settle();
        ShadowToast.reset();
    }

    @Test
    public void loginAndRefreshFillTheListsFromTheServer() throws Exception {
        ServerData.write("customers/zhang.json", CUSTOMERS);
        // The login screen is started for a result, and feeding it RESULT_OK is what triggers the
        // customer fetch.
        LoginSessionUtil.startLoginForResult(homepage);
        shadowOf(homepage).receiveResult(shadowOf(homepage).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        ServerData.await(() -> CustomerCache.getPendingCustomers().size() == 1);

        ServerData.write("customers/zhang.json", "[]");
        // A quiet refresh, false, that gets an empty list empties the pending tab and shows no
        // toast.
        homepage.requestRefresh(false);
        ServerData.await(() -> CustomerCache.getPendingCustomers().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void retcodesThreeFourAndOthers() throws Exception {
        // Status 3 with a message: the refresh shows that message in a dialog.
        ServerData.user("zhang", "status=3", "retmsg=账号已停用");
        homepage.requestRefresh(true);
        ServerData.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("账号已停用", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Status 4 brings neither a new dialog nor a toast, so the latest dialog is still the one
        // from status 3.
        ServerData.user("zhang", "status=4");
        homepage.requestRefresh(true);
        // settle rather than await, since nothing visible should appear to wait for.
        ServerData.settle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        // Any other status, such as 2, gives the generic customer request failure toast.
        ServerData.user("zhang", "status=2");
        homepage.requestRefresh(true);
        ServerData.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.common_customers_request_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unauthorizedLeadsToLoginAndFailureIsTold() throws Exception {
        // A stale token gets the request refused: the token-invalid toast is shown and
        // LoginActivity is started.
        PreferenceStore.getInstance().saveString("userToken", "stale");
        homepage.requestRefresh(true);
        ServerData.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.common_token_invalid), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        ShadowToast.reset();
        // With the customer URL replaced so the request cannot reach the server, the failure is
        // shown with the permission-lack string.
        PreferenceStore.getInstance().saveString("key_url_customer", "http://127.0.0.1:1/customer");
        homepage.requestRefresh(true);
        ServerData.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.common_permission_lack), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMeAndSiteCustomersJoinTheTempList() throws Exception {
        ServerData.write("pushme/zhang.json", "[{\"cid\":\"t1\",\"cname\":\"赵一\",\"username\":\"zhang\"},"
                + "{\"cid\":\"t2\",\"cname\":\"赵二\",\"username\":\"zhang\"}]");
        // Push customers for the logged-in user go into the temp list; null is accepted as the
        // second argument.
        CustomerSync.fetchTempCustomers(app, null);
        ServerData.await(() -> CustomerCache.getTempCustomers().size() == 2);

        ServerData.write("sites/s1.json", "[{\"cid\":\"t3\",\"cname\":\"钱三\",\"username\":\"zhang\"}]");
        ServerData.write("sites/s2.json", "[{\"cid\":\"t4\",\"cname\":\"钱四\",\"username\":\"li\"}]");
        // Two site requests: one site's customer belongs to another user, so only the other site's
        // customer joins, bringing the temp list to three.
        CustomerSync.fetchCustomersByUrl(app, "http://127.0.0.1:18090/site_customers?site=s2");
        CustomerSync.fetchCustomersByUrl(app, "http://127.0.0.1:18090/site_customers?site=s1");
        ServerData.await(() -> CustomerCache.getTempCustomers().size() == 3);
        // After three are seen, settle lets both requests finish, so a late fourth customer would
        // show up in the next check.
        ServerData.settle();
        assertEquals(3, CustomerCache.getTempCustomers().size());
        // The customer whose username differs from the logged-in user's is never added.
        assertTrue(CustomerDao.findCustomerInTemp("t4") == null);
    }

    @Test
    public void broadcastsReloadTheListsOrAskForStorage() throws Exception {
        // Adding a temp customer and idling stores it; the in-memory list is then cleared, so only
        // a reload can bring it back.
        CustomerDao.addTempCustomers(app, java.util.Collections.singletonList(new Customer("t9")));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CustomerCache.getTempCustomers().clear();
        // A force-refresh broadcast with code 6 reloads the temp list, and t9 comes back.
        CustomerSync.sendForceRefreshBroadcast(app, 6);
        ServerData.await(() -> CustomerCache.getTempCustomers().size() == 1);

        // With both storage permissions denied, the protected storage-lack broadcast makes the
        // homepage request permissions with request code 4.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BusinessHelper.sendProtectedBroadcast(app, new Intent("broadcast_permission_sd_lack"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(homepage).getLastRequestedPermission().requestCode);
    }

    @Test
    public void orderListIsWrittenUnlessRefusedAndCustomerXmlIsUploaded() throws Exception {
        ServerData.write("orders/zhang.json", "[{\"id\":\"o1\",\"cname\":\"孙一\"}]");
        // The order list is written as order_list.json in the order directory; the test waits for
        // the file to appear.
        final File orders = new File(StoragePaths.getOrderDirectory(), "order_list.json");
        CustomerSync.fetchOrderList();
        ServerData.await(orders::isFile);
        assertTrue(FileIoUtils.readTextFile(orders.getPath()).contains("孙一"));

        ServerData.write("orders/zhang.json", "[]");
        // With a stale token the second fetch is refused, and the file keeps the earlier order
        // rather than being emptied.
        PreferenceStore.getInstance().saveString("userToken", "stale");
        CustomerSync.fetchOrderList();
        ServerData.settle();
        assertTrue(FileIoUtils.readTextFile(orders.getPath()).contains("孙一"));

        Customer customer = new Customer("c7");
        customer.setCname("周七");
        // The upload sends the customer's XML, which the server stores as the first customer
        // upload; cname appears in it as client_name.
        CustomerSync.uploadCustomer(customer);
        ServerData.await(() -> ServerData.read("uploads/customer/1.xml") != null);
        assertTrue(ServerData.read("uploads/customer/1.xml").contains("client_name=\"周七\""));
    }
}
