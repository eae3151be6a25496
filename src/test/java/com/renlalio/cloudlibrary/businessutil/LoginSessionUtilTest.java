/*
 * Covers LoginSessionUtil and the login work HomepageActivity does at start, with zhang logged in
 * before each test. Push registration is observed as a properties file on the test server. The
 * session is observed through YfApplication's user manager and PreferenceStore, and opened screens
 * through the intents the home activity started. YfApplication.offlineMode is static, so it is
 * reset in a finally block and later tests see it off.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.activity.LoginActivity;
import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exit account, brand check at start, push register/unregister, the privilege bit. */
@RunWith(RobolectricTestRunner.class)
public class LoginSessionUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        ServerData.loggedIn();
    }

    private HomepageActivity start() {
        return Robolectric.buildActivity(HomepageActivity.class).setup().get();
    }

    private static Intent lastLogin(HomepageActivity activity) {
        // Drains every started intent and keeps the last one for LoginActivity, or null; since the
        // queue is emptied, a later call sees only intents started after this one.
        Intent intent, login = null;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (LoginActivity.class.getName().equals(intent.getComponent().getClassName())) {
                login = intent;
            }
        }
        return login;
    }

    @Test
    public void pushRegistersAtStartAndExitUnregistersAndOpensLogin() throws Exception {
        HomepageActivity activity = start();
        // Registration happens off the main thread, so the file is awaited before its contents are
        // read.
        ServerData.await(() -> ServerData.read("push/zhang.properties") != null);
        String registration = ServerData.read("push/zhang.properties");
        String notiUserId = PreferenceStore.getInstance().getStringOrDefault("notiUserID", "");
        assertFalse(notiUserId.isEmpty());
        // The registration must carry the notiUserID saved on the device and the user's name.
        assertTrue(registration, registration.contains("notiUserId=" + notiUserId));
        assertTrue(registration, registration.contains("nm=Zhang"));
        assertNull(lastLogin(activity));

        LoginSessionUtil.exitLogin(activity);
        ServerData.await(() -> ServerData.read("push/zhang.properties") == null);
        assertFalse(((YfApplication) app).getUserManager().isLoggedIn());
        // The default x tells a missing key apart from a token that was cleared and stored as
        // empty.
        assertEquals("", PreferenceStore.getInstance().getStringOrDefault("userToken", "x"));
        // The login screen is opened with canBack false, since the extra's default here is true.
        assertFalse(lastLogin(activity).getBooleanExtra("canBack", true));
    }

    @Test
    public void exitOfflineOpensLoginAndWithoutNetworkOnlyTells() throws Exception {
        HomepageActivity activity = start();
        // In offline mode exit opens the login screen yet keeps the session logged in.
        YfApplication.offlineMode = true;
        try {
            LoginSessionUtil.exitLogin(activity);
        } finally {
            YfApplication.offlineMode = false;
        }
        assertTrue(lastLogin(activity) != null);
        assertTrue(((YfApplication) app).getUserManager().isLoggedIn());

        // With no active network, exit only shows a dialog: no login screen and the session kept.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginSessionUtil.exitLogin(activity);
        assertNull(lastLogin(activity));
        assertTrue(((YfApplication) app).getUserManager().isLoggedIn());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pushSwitchedOffRegistersNothing() throws Exception {
        // With SETTING_PUSH false nothing is registered and no notiUserID is saved.
        PreferenceStore.getInstance().putBoolean("SETTING_PUSH", false);
        start();
        ServerData.settle();
        assertNull(ServerData.read("push/zhang.properties"));
        assertEquals("", PreferenceStore.getInstance().getStringOrDefault("notiUserID", ""));
    }

    @Test
    public void accountOfAnotherBrandIsLoggedOutAtStartExceptHk() throws Exception {
        // A brand of HK keeps the session and shows no dialog.
        PreferenceStore.getInstance().saveString("userBrand", "HK");
        start();
        assertTrue(((YfApplication) app).getUserManager().isLoggedIn());
        assertNull(ShadowDialog.getLatestDialog());

        // The brand wy shows brand_error and logs out at once, and login opens only after the
        // positive button is clicked and the main looper has run.
        PreferenceStore.getInstance().saveString("userBrand", "wy");
        HomepageActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.brand_error), shadowOf(dialog).getMessage());
        assertFalse(((YfApplication) app).getUserManager().isLoggedIn());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastLogin(activity) != null);
    }

    @Test
    public void privilegeIsBitEightClear() {
        // priv is read as a number: 4 passes, 12 fails because 12 = 8 + 4 has the bit of value 8
        // set, and an empty value fails too.
        PreferenceStore.getInstance().saveString("priv", "4");
        assertTrue(LoginSessionUtil.hasPrivilege());
        PreferenceStore.getInstance().saveString("priv", "12");
        assertFalse(LoginSessionUtil.hasPrivilege());
        PreferenceStore.getInstance().saveString("priv", "");
        assertFalse(LoginSessionUtil.hasPrivilege());
    }
}
