package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mobstat.StatService;

/**
 * Base of the app's screens: starts screens by class name (recording a stat event first; a
 * class that is not part of this program starts nothing), toasts and message dialogs.
 */
public class BaseActivity extends AppCompatActivity {

    public void startActivityByClassName(String className, Intent intent) {
        startActivityByClassName(className, intent, -1);
    }

    /** Starts for a result when requestCode is 0 or more. */
    public void startActivityByClassName(String className, Intent intent, int requestCode) {
        StatService.onEvent(this, className, "");
        try {
            intent.setClass(this, Class.forName(className));
        } catch (ClassNotFoundException e) {
            return;
        }
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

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
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
