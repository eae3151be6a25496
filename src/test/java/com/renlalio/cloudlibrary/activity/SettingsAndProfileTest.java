/*
 * Drives the Me tab's rows against the local test server, with zhang logged in before each test.
 * Each test opens HomepageActivity, clicks a row, and builds the screen from the very intent the
 * home screen started. The settings test checks preference writes, the push bind and unbind
 * broadcasts, and location sharing through the permission answer and the system location settings.
 * The profile tests check the name, id and head photo shown and uploaded, and the exit-account
 * path back through a new login. The home screen is kept in a field so the exit test can hand the
 * closed screen's result back to it.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.PreferenceStore;
import com.renlalio.stub.server.MakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static com.renlalio.cloudlibrary.ServerData.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about me and exit account, each from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openFromMeTab and read again in the exit test, which delivers the about-me screen's
     * result to this same home screen.
     */
    private HomepageActivity home;

    @Before
    public void loggedIn() throws Exception {
        // Every test starts as zhang, so the Me tab shows that account and the server files below
        // sit under heads/zhang.
        ServerData.loggedIn();
    }

    /** FileProvider's roots of this test's folders are forgotten, so later tests get their own. */
    @After
    public void forgetFileProviderRoots() {
        ServerData.forgetFileProviderRoots();
    }

    /** The screen the Me tab's row opens. */
    private Activity openFromMeTab(int row, Class<? extends Activity> screen) {
        home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_me).performClick();
        // Runs the queued main-thread work so the Me tab's rows exist and respond before one is
        // clicked.
        idle();
        home.findViewById(row).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen with the started intent keeps its getIntent equal to what home sent,
        // which the exit test uses to route the result back.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** What the app last asked of the push service (the push stand-in's broadcast). */
    private String lastPushCall() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast only; with none sent yet get(-1) throws, so callers must have
        // triggered a push call first.
        return sent.get(sent.size() - 1).getStringExtra("method");
    }

    @Test
    public void settingsChangeThePreferencesAndPushAndShareLocationOnceAllowedWithTheService() throws Exception {
        Activity activity = openFromMeTab(R.id.rl_soft_setting, SettingActivity.class);
        CheckBox highQuality = activity.findViewById(R.id.cb_setting_highquality);
        // High quality starts checked and one click stores false; the default true passed to
        // getBoolean means a missing key would fail the assertion.
        assertTrue(highQuality.isChecked());
        highQuality.performClick();
        assertFalse(PreferenceStore.getInstance().getBoolean("SETTING_HIGHQUALITY", true));

        activity.findViewById(R.id.cb_setting_push).performClick();
        // Unchecking push sends an unbind and stores SETTING_PUSH false; checking it again sends a
        // bind.
        assertEquals("method_unbind", lastPushCall());
        assertFalse(PreferenceStore.getInstance().getBoolean("SETTING_PUSH", true));
        activity.findViewById(R.id.cb_setting_push).performClick();
        assertEquals("method_bind", lastPushCall());

        CheckBox share = activity.findViewById(R.id.cb_share_location);
        share.performClick();
        // Without the location permission the click leaves the box unchecked and asks for it with
        // request code 10, which the onRequestPermissionsResult call below must reuse.
        assertFalse(share.isChecked());
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Two granted results while location is switched off make the screen open the system
        // location settings instead of checking the box.
        activity.onRequestPermissionsResult(10, new String[0], new int[]{0, 0});
        Intent gps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, gps.getAction());
        shadowOf(location).setLocationEnabled(true);
        // The result code is RESULT_CANCELED yet the box ends checked, so the screen goes by
        // whether location is now on, not by the code the settings screen returned.
        shadowOf(activity).receiveResult(gps, Activity.RESULT_CANCELED, null);
        assertTrue(share.isChecked());
        assertTrue(PreferenceStore.getInstance().getBoolean("SHARE_LOCATION", false));
    }

    @Test
    public void aboutMeShowsTheUserAndSendsANewHeadPhotoToTheServer() throws Exception {
        // The server's head for zhang is a 3x2 JPEG, so a 3-pixel-wide drawable proves the screen
        // loaded it from the server.
        Files.write(ServerData.write("heads/zhang", "").toPath(), ServerData.jpeg(3, 2));
        Activity activity = openFromMeTab(R.id.rl_personal_info, AboutmeActivity.class);
        assertEquals("Zhang", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("zhang", ((TextView) activity.findViewById(R.id.tv_id)).getText().toString());
        ImageView head = activity.findViewById(R.id.imgv_head);
        ServerData.await(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 3);

        // Camera permission is granted first so the take-photo choice opens the camera intent
        // rather than a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        head.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_take_photo).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is answered by writing a 5x2 JPEG where StoragePaths puts the head photo;
        // widths 5 and 7 tell each upload apart from the first 3-wide head.
        try (FileOutputStream photo = new FileOutputStream(StoragePaths.getHeadPhotoPath())) {
            photo.write(ServerData.jpeg(5, 2));
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        awaitServedHead(5);

        // a picked photo comes back cropped (REQUEST_CROP) in the file the reply names
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), ServerData.jpeg(7, 2));
        head.performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pick_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The reply's data URI names the 7x2 file, and the server must end up holding that width.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        awaitServedHead(7);
    }

    /** Waits until the server holds a head photo width pixels wide. */
    private static void awaitServedHead(int width) throws Exception {
        File served = new File(MakerServer.shared().dataDir(), "heads/zhang");
        ServerData.await(() -> {
            // decodeFile gives null while the file is missing or not a full image, so polling goes
            // on until a complete image of the wanted width is there.
            Bitmap uploaded = BitmapFactory.decodeFile(served.getPath());
            return uploaded != null && uploaded.getWidth() == width;
        });
    }

    @Test
    public void exitAccountFromAboutMeLogsOutAndClosesAfterTheNewLogin() throws Exception {
        // A local 3x2 head photo is left for zhang so the check at the end shows the Me tab
        // dropped it after the account changed.
        Files.write(new File(StoragePaths.getHeadPhotoPath()).toPath(), ServerData.jpeg(3, 2));
        Activity activity = openFromMeTab(R.id.rl_personal_info, AboutmeActivity.class);
        activity.findViewById(R.id.btn_exit_account).performClick();
        // Confirming in the popup logs out at once and starts LoginActivity for a result.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_exist).performClick();
        assertFalse(((YfApplication) app).getUserManager().isLoggedIn());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        ((YfApplication) app).getUserManager().handleLoginXml("<root><body><cid>li</cid><nm>Li</nm>"
                + "<tk>token-li</tk><brd>yf</brd><shopname/><priv>4</priv><tel/></body></root>");
        // With li logged in through handleLoginXml, as the login screen would, RESULT_OK makes the
        // about-me screen finish with its own result.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        // Once it is finishing, its result code and intent are passed to home as the answer to the
        // intent that opened it.
        assertTrue(activity.isFinishing());
        shadowOf(home).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        // Home answers that result by binding push again for the new account.
        assertEquals("method_bind", lastPushCall());
        // the Me tab shows the new account, without the head photo of the one before
        assertEquals("Li", ((TextView) home.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("li", ((TextView) home.findViewById(R.id.tv_shejidao_ID)).getText().toString());
        ImageView photo = home.findViewById(R.id.imgv_user_photo);
        // The drawable is polled until it comes from the default_header resource rather than
        // zhang's stored photo.
        ServerData.await(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.default_header);
    }
}
