/*
 * Hosts four tab fragments that are created once, tagged tab0 to tab3, and switched by hide and
 * show so each keeps its state. Down-touches and visibility, refresh and reset calls are forwarded
 * to them. Customer changes flow one way: a sync or a broadcast reloads CustomerCache, which posts
 * MSG_RELOADED to syncHandler, which makes every tab refresh. Login results and relogin flags
 * trigger onLoggedIn and a full sync, and storage permission is requested on each creation through
 * HomepageStoragePermissions.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.CrashUploader;
import com.renlalio.cloudlibrary.businessutil.LoginSessionUtil;
import com.renlalio.cloudlibrary.businessutil.MeasureTipSync;
import com.renlalio.cloudlibrary.businessutil.PushSwitch;
import com.renlalio.cloudlibrary.businessutil.ScreenMetrics;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerSync;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.fragment.CallbackFragment;
import com.renlalio.cloudlibrary.fragment.ContactsFragment;
import com.renlalio.cloudlibrary.fragment.DiscoveryFragment;
import com.renlalio.cloudlibrary.fragment.MeFragment;
import com.renlalio.cloudlibrary.fragment.RecentCustomerFragment;
import com.renlalio.common.CommonUtils;

import java.io.File;
import java.io.FilenameFilter;

import permissions.dispatcher.PermissionRequest;

/**
 * The main screen. It first asks for storage, where all customer data lives, and leaves the app
 * on a second back press. Without a login it opens the login screen; with one (or after it) it
 * checks the brand, starts push, fetches the measuring tips and uploads crash logs. It syncs the
 * customer list on request and reloads the lists when the customers change. Its four tabs
 * (measure, customers, discovery, me) get the touches, their showing and hiding, the reset when
 * the screen ends and a refresh after each reload.
 */
public class HomepageActivity extends BaseActivity implements CallbackFragment.CustomerCallback {

    /**
     * Order matters: index i is both a radio button and the fragment tagged "tab"+i, and the last
     * entry must be the Me tab.
     */
    private static final int[] TAB_IDS = {R.id.tab_measure, R.id.tab_customers, R.id.tab_discovery, R.id.tab_me};

    /**
     * Filled from the fragment manager in onCreate, so after recreation it holds the restored
     * fragments rather than new ones.
     */
    private final CallbackFragment[] tabs = new CallbackFragment[TAB_IDS.length];
    /**
     * Index into tabs of the fragment being shown. It starts at 0, the measuring tab.
     */
    private int currentTab;

    /** The replies of the customer list sync (CustomerSync.fetchCustomerList). */
    private final Handler syncHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // the token is no longer valid: the pull ends and the login comes back here
                    onCustomerChanged();
                    showToast(R.string.common_token_invalid);
                    LoginSessionUtil.startLoginForResult(HomepageActivity.this);
                    break;
                case 1: // the server's message
                    showMessage((String) msg.obj);
                    break;
                // Both fall through to the same reload. Its MSG_RELOADED reply comes back to this
                // handler and refreshes the tabs, so one sync ends in two messages.
                case 2: // temp customers fetched
                case 3: // list synced
                    CustomerCache.reloadAllAsync(syncHandler);
                    break;
                case CustomerCache.MSG_RELOADED:
                    onCustomerChanged();
                    break;
                default: // 4: the request failed, CustomerSync has said why
                    break;
            }
        }
    };

    private final BroadcastReceiver customerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A lacking-storage broadcast asks for the permission again instead of reloading.
            if ("broadcast_permission_sd_lack".equals(intent.getAction())) {
                HomepageStoragePermissions.requestStorage(HomepageActivity.this);
            } else if (intent.getIntExtra("pram_force_refresh_customer", 0) == 6) {
                // A customer was marked not dealt on the server: the list comes from there again.
                requestRefresh(false);
            } else {
                // Any other refresh broadcast, including one without the extra (read as 0), only
                // reloads the local cache.
                CustomerCache.reloadAllAsync(syncHandler);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        ScreenMetrics.initScreenMetrics(this);
        FragmentManager manager = getSupportFragmentManager();
        // On recreation the fragment manager has already restored tab0 to tab3, so they are
        // created only when absent; adding them again would stack duplicates.
        if (manager.findFragmentByTag("tab0") == null) {
            CallbackFragment[] created = {new RecentCustomerFragment(), new ContactsFragment(),
                    new DiscoveryFragment(), new MeFragment()};
            FragmentTransaction transaction = manager.beginTransaction();
            for (int i = 0; i < created.length; i++) {
                transaction.add(R.id.homepage_content, created[i], "tab" + i);
                // All but the current tab start hidden, so only tab 0 is visible at first.
                if (i != currentTab) {
                    transaction.hide(created[i]);
                }
            }
            // commitNow rather than commit, so the lookups right below find the fragments within
            // the same call.
            transaction.commitNow();
        }
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = (CallbackFragment) manager.findFragmentByTag("tab" + i);
        }
        ((RadioGroup) findViewById(R.id.homepage_tabs)).setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < TAB_IDS.length; i++) {
                if (TAB_IDS[i] == checkedId) {
                    switchTab(i);
                }
            }
        });
        // Requested on every creation, so a screen recreated after a denial asks again.
        HomepageStoragePermissions.requestStorage(this);
        IntentFilter filter = new IntentFilter("broadcast_force_refresh_customer");
        filter.addAction("broadcast_permission_sd_lack");
        // Registered with the brand's private permission, so only senders holding it reach this
        // receiver. It is unregistered in onDestroy.
        registerReceiver(customerReceiver, filter, AppConfig.getBrandPrivatePermission(this), null);
        // Three outcomes: with no login the login screen opens for a result, a valid brand runs
        // onLoggedIn now, and an invalid brand does neither here.
        if (!((YfApplication) getApplication()).getUserManager().isLoggedIn()) {
            LoginSessionUtil.startLoginForResult(this);
        } else if (LoginSessionUtil.checkBrandValid(this)) {
            onLoggedIn();
        }
    }

    private void switchTab(int index) {
        // Reselecting the shown tab sends no visibility changes.
        if (index == currentTab) {
            return;
        }
        // The old tab hears it is hidden before the transaction, and the new tab hears it is shown
        // only after currentTab points at it.
        tabs[currentTab].onVisibilityChanged(false);
        getSupportFragmentManager().beginTransaction().hide(tabs[currentTab]).show(tabs[index]).commit();
        currentTab = index;
        tabs[index].onVisibilityChanged(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down events reach the current tab, and the event still goes through normal dispatch
        // afterwards.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tabs[currentTab].handleTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /** The customers changed (the lists are current): every tab shows them again. */
    @Override
    public void onCustomerChanged() {
        // Hidden tabs refresh too, so switching to one later shows current data.
        for (CallbackFragment tab : tabs) {
            tab.onRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(customerReceiver);
        // Tabs are reset only when the screen really ends, not when it is destroyed for
        // recreation.
        if (isFinishing()) {
            for (CallbackFragment tab : tabs) {
                tab.onReset();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||. So either a successful login result, or any result carrying
        // relogin true (such as the one AboutmeActivity sets), counts as a new login.
        if (requestCode == CommonUtils.toUnsignedShort(R.string.common_login) && resultCode == RESULT_OK
                || data != null && data.getBooleanExtra("relogin", false)) {
            onLoggedIn();
            // true also fetches the temporary customers for the new account.
            requestRefresh(true);
            // The Me tab shows the new account (MeFragment reloads on any result).
            tabs[TAB_IDS.length - 1].onActivityResult(requestCode, resultCode, data);
        } else {
            // A screen a tab started for a result has closed: the lists are reloaded.
            CustomerCache.reloadAllAsync(syncHandler);
        }
    }

    private void onLoggedIn() {
        PushSwitch.startPush(this);
        // Measuring tips are fetched only when the config enables them.
        if (AppConfig.isMeasureTipEnabled(this)) {
            MeasureTipSync.syncMeasureTips();
        }
        // Listing and uploading run on a new thread, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File[] crashLogs = new File(StoragePaths.getCrashDirectory()).listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Matches the .txt names that the application's crash writer creates.
                        return name.endsWith(".txt");
                    }
                });
                new CrashUploader(crashLogs).uploadAll();
            }
        }).start();
    }

    /** Syncs the customer list from the server; isUpdate also fetches the temp customers. */
    public void requestRefresh(boolean isUpdate) {
        // Replies arrive on syncHandler with the codes handled there.
        CustomerSync.fetchCustomerList(this, syncHandler, isUpdate);
    }

    void onPermissionGranted() {
        // mkdirs also creates missing parents, and simply returns false when the directory already
        // exists.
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
        // Back never returns to a lower screen; ActivityStack handles leaving the app.
        ActivityStack.getInstance().exitApp(this);
    }
}
