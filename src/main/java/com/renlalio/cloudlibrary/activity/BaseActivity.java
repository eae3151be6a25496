/*
 * Shared base for the app's screens. startActivityByClassName resolves a class by its name at run
 * time, records a Baidu stat event under that name, and starts the screen plainly or for a result.
 * The remaining helpers show short toasts, an OK-only message dialog, and the rationale dialog
 * through which permissions.dispatcher requests are answered.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;

import permissions.dispatcher.PermissionRequest;

/**
 * Base of the app's screens: starts screens by class name (recording a stat event first; a
 * class that is not part of this program starts nothing), toasts and message dialogs.
 */
public class BaseActivity extends AppCompatActivity {

    public void startActivityByClassName(String className, Intent intent) {
        // -1 selects a plain start in the three-argument form.
        startActivityByClassName(className, intent, -1);
    }

    /** Starts for a result when requestCode is 0 or more. */
    public void startActivityByClassName(String className, Intent intent, int requestCode) {
        // The event is recorded before the lookup, so a name that does not resolve is still
        // counted.
        StatService.onEvent(this, className, "");
        try {
            // A name with no matching class returns silently, with nothing started and no message
            // shown.
            intent.setClass(this, Class.forName(className));
        } catch (ClassNotFoundException e) {
            return;
        }
        // Example: requestCode 0 starts for a result, while -1 starts plainly.
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Another name for the two-argument startActivityByClassName.
     */
    public void startActivityByName(String className, Intent intent) {
        startActivityByClassName(className, intent);
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(int resId) {
        showMessage(getString(resId));
    }

    public void showMessage(String message) {
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Why a permission is needed: allow asks for it (proceed), refuse cancels the request. */
    protected void showPermissionRationale(@StringRes int message, final PermissionRequest request) {
        // Not cancelable, so the dialog always ends in proceed or cancel on the request and never
        // leaves it pending.
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.common_allow, (dialog, which) -> request.proceed())
                .setNegativeButton(R.string.common_refuse, (dialog, which) -> request.cancel())
                .setCancelable(false)
                .setMessage(message)
                .show();
    }
}
