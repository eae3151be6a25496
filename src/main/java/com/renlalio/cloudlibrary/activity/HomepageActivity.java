package com.renlalio.cloudlibrary.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.StoragePaths;

import java.io.File;

import permissions.dispatcher.PermissionRequest;

/**
 * The main screen. It first asks for storage, where all customer data lives, and leaves the app
 * on a second back press.
 */
public class HomepageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        HomepageStoragePermissions.requestStorage(this);
    }

    void onPermissionGranted() {
        new File(StoragePaths.getBaseDirectory()).mkdirs();
    }

    void showRationale(final PermissionRequest request) {
        showPermissionRationale(R.string.permission_storage_rationale, request);
    }

    void onPermissionDenied() {
        showToast(R.string.permission_storage_denied);
    }

    void onNeverAskAgain() {
        showToast(R.string.permission_storage_neveraskagain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HomepageStoragePermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        ActivityStack.getInstance().exitApp(this);
    }
}
