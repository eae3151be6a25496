/*
 * Exercises login end to end against ServerData's local accounts: a successful login and what it
 * persists, refusal and connection failure, rejection of an account of another brand, and the home
 * screen's choice between opening login and entering tourist mode. Each test starts from a fresh
 * server holding user zhang with four setting entries. The login helper types the credentials into
 * a newly built LoginActivity and presses the button. Replies arrive asynchronously, so assertions
 * that depend on them first wait through ServerData.await for a finish, a toast or a dialog, then
 * read the outcome from PreferenceStore and the application's user manager.
 */
package com.renlalio.cloudlibrary.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, server settings, brand check at login, tourist mode at start. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void seed() throws Exception {
        // Resets the server data and registers zhang with settings that the login reply carries;
        // the stored values checked below are compared with these.
        ServerData.fresh();
        ServerData.user("zhang", "setting.TEMPCLIENT_MAXCNT=7", "setting.USEMAP=false", "setting.key_url_order=x",
                "setting.AVALIBLE_CONTINUEDRAW=2");
    }

    private LoginActivity login(String name, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_user_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        // Pressing login only starts the request; callers wait for its outcome themselves.
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheSessionAndTheServerSettings() throws Exception {
        final LoginActivity activity = login("zhang", "secret");
        // Success finishes the activity with RESULT_OK, so once isFinishing holds the reply has
        // been handled.
        ServerData.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PreferenceStore preference = PreferenceStore.getInstance();
        // The session token saved locally must be the one the server wrote into zhang's account
        // file.
        assertTrue(ServerData.read("users/zhang.properties").contains("tk=" + preference.getStringOrDefault("userToken", "")));
        assertEquals("zhang", preference.getStringOrDefault("userName", ""));
        assertEquals("Zhang", preference.getStringOrDefault("usernm", ""));
        assertTrue(((YfApplication) app).getUserManager().isLoggedIn());
        // Settings arrive as text in the reply and are stored typed: 7 and 2 as ints, false as a
        // boolean.
        assertEquals(7, preference.getInt("TEMPCLIENT_MAXCNT", 0));
        assertEquals(2, preference.getInt("AVALIBLE_CONTINUEDRAW", 0));
        assertFalse(preference.getBoolean("USEMAP", true));
        // key_url_order is compared with the app's own resource string rather than the x the
        // server sent.
        assertEquals(app.getString(R.string.key_url_order), preference.getStringOrDefault("key_url_order", ""));
        // the next login screen offers the remembered account
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("zhang", ((EditText) next.findViewById(R.id.et_user_name)).getText().toString());
        // one setting alone is saved too
        ServerData.user("li", "setting.TEMPCLIENT_MAXCNT=9");
        ServerData.await(login("li", "secret")::isFinishing);
        // li carries only this one setting, and the stored value moves from 7 to 9.
        assertEquals(9, preference.getInt("TEMPCLIENT_MAXCNT", 0));
        // a reply without the nm, shopname, priv and tel nodes logs in with them empty
        assertTrue(((YfApplication) app).getUserManager().handleLoginXml(
                "<root><body><cid>wang</cid><tk>t</tk><brd>yf</brd></body></root>"));
        assertEquals("wang", preference.getStringOrDefault("userName", ""));
        // Reading with a default of 139 would return 139 if tel were never written; getting an
        // empty string shows the missing node was saved as empty.
        assertEquals("", preference.getStringOrDefault("tel", "139"));
    }

    @Test
    public void refusedOrUnreachableLoginStays() throws Exception {
        LoginActivity activity = login("zhang", "wrong");
        ServerData.await(() -> ShadowToast.getLatestToast() != null);
        // A wrong password shows the server's message verbatim, keeps the screen open and leaves
        // the user logged out.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(((YfApplication) app).getUserManager().isLoggedIn());

        // Empty fields are rejected locally: the toast is checked at once, with no wait on the
        // server.
        login("", "");
        assertEquals(app.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());

        // Pointing the login address at port 1 on the loopback host makes the connection fail;
        // resetting the toasts keeps the wait below from matching the earlier toast.
        PreferenceStore.getInstance().saveString("url_yf_login", "http://127.0.0.1:1/yf_login");
        ShadowToast.reset();
        login("zhang", "secret");
        ServerData.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.common_access_server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountOfAnotherBrandIsLoggedOutAtLogin() throws Exception {
        // brd=wy gives li a brand other than the app's, so login ends in a relogin dialog instead
        // of a session.
        ServerData.user("li", "brd=wy");
        LoginActivity activity = login("li", "secret");
        ServerData.await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.common_relogin), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertFalse(activity.isFinishing());
        assertFalse(((YfApplication) app).getUserManager().isLoggedIn());
    }

    @Test
    public void homepageOpensLoginWithoutSessionAndTouristTokenSetsTouristMode() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomepageActivity homepage = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // With no session the home screen starts LoginActivity right away.
        Intent login = shadowOf(homepage).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // after the login the Me tab shows the account
        LoginActivity screen = login("zhang", "secret");
        ServerData.await(screen::isFinishing);
        // The login's result code is handed back to the home screen, and that result is what
        // refreshes the Me tab.
        shadowOf(homepage).receiveResult(login, shadowOf(screen).getResultCode(), null);
        assertEquals("Zhang", ((TextView) homepage.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("zhang", ((TextView) homepage.findViewById(R.id.tv_shejidao_ID)).getText().toString());
        ((YfApplication) app).getUserManager().logout();

        // A saved tourist token with web login off should put the app in tourist mode; the flag is
        // cleared first so that only this start can set it.
        PreferenceStore.getInstance().putBoolean("WEB_LOGIN", false);
        PreferenceStore.getInstance().saveString("userToken", app.getString(R.string.common_tourists));
        PreferenceStore.getInstance().saveString("userBrand", "yf");
        YfApplication.touristMode = false;
        HomepageActivity tourist = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        assertTrue(YfApplication.touristMode);
        // In tourist mode no login screen is started.
        assertEquals(null, shadowOf(tourist).getNextStartedActivity());
    }
}
