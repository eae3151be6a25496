/*
 * Opens HomepageActivity under Robolectric, then keeps building whichever activity the current top
 * screen started, so the run ends on the last screen reached after start-up. That window is drawn
 * into target/start.png. Its visible texts and hints are printed, together with the latest dialog
 * if it is still showing, the latest toast, and each screen's last permission request.
 */
package com.renlalio.cloudlibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.stub.server.MakerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric (the host here) with the maker's server stand-in on loopback
 * (MakerServer, port 18090): the manifest's launcher activity opens and, as the host would, the
 * screens it starts open over it; the top window is saved as target/start.png and the texts on
 * screen are printed, with the permissions the app asks the host for.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The shared server is obtained before any screen is built, so it exists when the first
        // activity starts.
        MakerServer.shared();
        Activity top = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // Runs the work that is due on the main looper, so screens started and dialogs shown
        // during setup are recorded before they are read.
        ShadowLooper.idleMainLooper();
        printPermissions(top);
        Intent next;
        while ((next = shadowOf(top).getNextStartedActivity()) != null) {
            // An intent without a component names no class that could be built here, so it is only
            // printed and the loop goes on.
            if (next.getComponent() == null) {
                System.out.println("Asks the host to open: " + next);
                continue;
            }
            // The intent itself is passed on, so the new activity sees the extras the previous
            // screen put into it.
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Opened: " + top.getClass().getName());
            printPermissions(top);
        }
        View root = top.getWindow().getDecorView().getRootView();
        // createBitmap throws for a zero width or height, so the decor view must have been laid
        // out by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is checked, and only while it is not dismissed.
        if (dialog != null && dialog.isShowing()) {
            printTexts(dialog.getWindow().getDecorView());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("Toast: " + toast);
        }
    }

    private static void printPermissions(Activity activity) {
        // Only the last request of each activity is printed; earlier requests on the same screen
        // are not shown.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Asks the host for: " + String.join(", ", request.requestedPermissions));
        }
    }

    private static void printTexts(View view) {
        // A hidden view returns before its children are visited, so nothing inside an invisible or
        // gone group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so empty input fields show what they ask for; a
            // view with neither prints nothing.
            if (text.getText().length() > 0) {
                System.out.println("Screen text: " + text.getText());
            } else if (text.getHint() != null) {
                System.out.println("Screen field: " + text.getHint());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
