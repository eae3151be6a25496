package com.renlalio.cloudlibrary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.CrashUploader;
import com.renlalio.cloudlibrary.businessutil.LoginSessionUtil;
import com.renlalio.cloudlibrary.businessutil.MeasureTipSync;
import com.renlalio.cloudlibrary.businessutil.PushSwitch;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerSync;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.CommonUtils;

import java.io.File;
import java.io.FilenameFilter;

import permissions.dispatcher.PermissionRequest;

/**
 * The main screen. It first asks for storage, where all customer data lives, and leaves the app
 * on a second back press. Without a login it opens the login screen; with one (or after it) it
 * checks the brand, starts push, fetches the measuring tips and uploads crash logs. It syncs the
 * customer list on request and reloads the lists when the customers change.
 */
public class HomepageActivity extends BaseActivity {

    /** The replies of the customer list sync (CustomerSync.fetchCustomerList). */
    private final Handler syncHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // the token is no longer valid
                    LoginSessionUtil.handleTokenInvalid(HomepageActivity.this);
                    break;
                case 1: // the server's message
                    showMessage((String) msg.obj);
                    break;
                case 2: // temp customers fetched
                case 3: // list synced
                    CustomerCache.reloadAllAsync(syncHandler);
                    break;
                default: // 4: the request failed, CustomerSync has said why
                    break;
            }
        }
    };

    private final BroadcastReceiver customerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("broadcast_permission_sd_lack".equals(intent.getAction())) {
                HomepageStoragePermissions.requestStorage(HomepageActivity.this);
            } else {
                CustomerCache.reloadAllAsync(syncHandler);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        HomepageStoragePermissions.requestStorage(this);
        IntentFilter filter = new IntentFilter("broadcast_force_refresh_customer");
        filter.addAction("broadcast_permission_sd_lack");
        registerReceiver(customerReceiver, filter, AppConfig.getBrandPrivatePermission(this), null);
        if (!((YfApplication) getApplication()).getUserManager().isLoggedIn()) {
            LoginSessionUtil.startLoginForResult(this);
        } else if (LoginSessionUtil.checkBrandValid(this)) {
            onLoggedIn();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(customerReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CommonUtils.toUnsignedShort(R.string.common_login) && resultCode == RESULT_OK) {
            onLoggedIn();
            requestRefresh(true);
        }
    }

    private void onLoggedIn() {
        PushSwitch.startPush(this);
        if (AppConfig.isMeasureTipEnabled(this)) {
            MeasureTipSync.syncMeasureTips();
        }
        final File[] crashLogs = new File(StoragePaths.getCrashDirectory()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                new CrashUploader(crashLogs).uploadAll();
            }
        }).start();
    }

    /** Syncs the customer list from the server; isUpdate also fetches the temp customers. */
    public void requestRefresh(boolean isUpdate) {
        CustomerSync.fetchCustomerList(this, syncHandler, isUpdate);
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
