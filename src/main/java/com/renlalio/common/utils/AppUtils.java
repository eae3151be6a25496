/*
 * Static Android helpers that keep no state between calls; each takes the Context, Activity or
 * dialog it needs. The only shared value is the alphabet that randomString draws from.
 * setDialogWidth reuses dpToPx, so both scale by the same display density.
 */
package com.renlalio.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.SecureRandom;

/**
 * App-level helpers: sizes, version, memory, file URIs, keyboard.
 */
public class AppUtils {

    /**
     * Ten digits, then 26 upper-case and 26 lower-case letters, 62 characters in all; randomString
     * indexes it uniformly with nextInt(62).
     */
    private static final String ALPHANUMERIC =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public static int dpToPx(Context context, int dp) {
        // applyDimension multiplies by the display density and the cast truncates, so 10 dp at
        // density 2.625 gives 26.25, returned as 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** The real size of the default display. */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /** Sets a shown dialog's window width in dp. */
    public static void setDialogWidth(AlertDialog dialog, int dp) {
        // The current attributes are read, only the width is changed, and the same object is
        // written back, so height, gravity and the other settings stay as they were.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dpToPx(dialog.getContext(), dp);
        dialog.getWindow().setAttributes(params);
    }

    public static String getVersionName(Context context) {
        try {
            // versionName is whatever the manifest declares and may be null when none is set; a
            // missing package gives an empty string instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Total RAM in MB. */
    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes and integer division rounds down: 3,221,225,472 bytes give 3072.
        return info.totalMem / (1024 * 1024);
    }

    /** A content URI for a file of this app, through the app's FileProvider. */
    public static Uri getFileUri(Context context, String path) {
        // The authority must equal the provider's authority in the manifest, and the file must lie
        // under one of its configured roots, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(path));
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** length random letters and digits. */
    public static String randomString(int length) {
        // A length of 0 returns an empty string; a negative length makes the StringBuilder
        // constructor throw.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }
}
