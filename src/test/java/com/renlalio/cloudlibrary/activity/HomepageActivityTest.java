/*
 * Drives the home screen under Robolectric through first start, the storage-permission prompt and
 * its rationale dialog, a logged-in lifecycle round trip and the double back press. Most tests
 * call start, which builds the activity to resumed and drains the main looper so posted startup
 * work has run before anything is checked. answer then replies to whatever permission request the
 * activity made last. Permission outcomes are read from toasts, from the last requested permission
 * and from whether the base storage directory exists, while startup side effects are checked on
 * the shared singletons PreferenceStore, ImageLoader and ActivityStack.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import org.robolectric.RuntimeEnvironment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {

    /**
     * Granted up front where a test must skip the runtime prompt; INTERNET is granted alongside
     * the two storage permissions.
     */
    private static final String[] STORAGE = {Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    private HomepageActivity start() {
        HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // Idling the main looper runs work the activity posted during setup, such as a rationale
        // dialog or a permission request, before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void answer(HomepageActivity activity, int result) {
        // Takes the request the activity made last, so callers must use this only after start has
        // triggered one; otherwise request is null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result, all granted or all denied, as one user
        // choice would give.
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void startSetsUpTheAppAndOpensWithStorageGranted() {
        shadowOf(app).grantPermissions(STORAGE);
        HomepageActivity activity = start();
        assertNotNull(PreferenceStore.getInstance());
        assertEquals(app.getString(R.string.CONFIG_VERSION),
                PreferenceStore.getInstance().getStringOrDefault("CONFIG_VERSION", ""));
        assertTrue(ImageLoader.getInstance().isInited());
        assertSame(activity, ActivityStack.getInstance().getTopActivity());
        assertTrue(new File(StoragePaths.getBaseDirectory()).isDirectory());
    }

    @Test
    public void storageAskedThenGrantedOrRefused() {
        HomepageActivity activity = start();
        // Without granted permissions the activity asks on its own; request code 4 is pinned here
        // and expected again after the rationale's positive button.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(new File(StoragePaths.getBaseDirectory()).isDirectory());

        // A second activity is built so the denial path starts from a fresh request.
        HomepageActivity refused = start();
        answer(refused, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_storage_neveraskagain), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rationaleProceedsOrCancels() {
        // Flagging READ_EXTERNAL_STORAGE as needing a rationale makes the activity show its
        // explanatory dialog before any system request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        HomepageActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        // Cancelling the rationale must not fall through to a system request.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request is read from the activity that ActivityStack reports on top, which is the
        // one the second start built.
        assertEquals(4, shadowOf((HomepageActivity) ActivityStack.getInstance().getTopActivity())
                .getLastRequestedPermission().requestCode);
    }

    @Test
    public void loggedInHomePausesStopsRestartsAndIsDestroyed() throws Exception {
        // The server side is prepared as logged in before setup so the home screen takes its
        // signed-in path; idle afterwards lets its background work settle.
        ServerData.loggedIn();
        ActivityController<HomepageActivity> controller = Robolectric.buildActivity(HomepageActivity.class).setup();
        ServerData.idle();
        // A full background-and-return cycle; the second idle lets any refresh started on restart
        // or resume finish before the state is checked.
        controller.pause().stop().restart().start().resume();
        ServerData.idle();
        assertTrue(controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void backTwiceLeavesTheApp() {
        shadowOf(app).grantPermissions(STORAGE);
        HomepageActivity activity = start();
        activity.onBackPressed();
        assertEquals(app.getString(R.string.common_exit_click_one_more), ShadowToast.getTextOfLatestToast());
        // One press only warns; the activity must still be running.
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
