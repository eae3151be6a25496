/*
 * Shows each boolean setting in PreferenceStore as a checkbox. Most boxes are plain two-way
 * bindings, but push and location sharing take extra steps. The share-location box is turned on
 * only by setShareLocation, which also writes the preference, after the permission is granted and
 * the location service is found on. When the service is off, the system location settings open; on
 * return the permission is requested through the retry path, which shows a toast instead of
 * reopening the settings.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.PushSwitch;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LocationUtils;

import permissions.dispatcher.PermissionRequest;

/**
 * The settings that ConfigSettings seeds, one switch each. Push is started or stopped with its
 * switch; sharing the location is on only with the location permission and the location service
 * (when that is off, its settings open and the permission is checked again on return).
 */
public class SettingActivity extends BaseActivity {

    /**
     * Identifies the return from the system location settings in onActivityResult.
     */
    private static final int REQUEST_LOCATION_SETTINGS = 1;

    /**
     * Kept as a field so the permission callbacks can check or clear the box.
     */
    private CheckBox shareLocationBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        bind(R.id.cb_setting_highquality, PreferenceKeys.settingHighQuality);
        bind(R.id.cb_setting_picmode, PreferenceKeys.settingPicMode);
        bind(R.id.cb_setting_burst, PreferenceKeys.settingBurst);
        bind(R.id.cb_setting_keyboard, PreferenceKeys.settingKeyboard);
        bind(R.id.cb_setting_usercam, PreferenceKeys.settingUserCam);
        // Hidden boxes remain bound, so their stored values are unchanged.
        findViewById(R.id.cb_setting_keyboard).setVisibility(AppConfig.isCustomKeyboardEnabled(this) ? View.VISIBLE : View.GONE);
        findViewById(R.id.cb_setting_usercam).setVisibility(AppConfig.isCustomCameraEnabled(this) ? View.VISIBLE : View.GONE);

        CheckBox pushBox = findViewById(R.id.cb_setting_push);
        // Push defaults to on, unlike the bound settings, which default to off.
        pushBox.setChecked(PreferenceStore.getInstance().getBoolean(PreferenceKeys.settingPush, true));
        pushBox.setOnCheckedChangeListener((box, checked) -> {
            // PushSwitch acts only while SETTING_PUSH is on: set before starting, cleared after stopping.
            if (checked) {
                PreferenceStore.getInstance().putBoolean(PreferenceKeys.settingPush, true);
                PushSwitch.startPush(this);
            } else {
                PushSwitch.stopPush(this);
                PreferenceStore.getInstance().putBoolean(PreferenceKeys.settingPush, false);
            }
        });

        shareLocationBox = findViewById(R.id.cb_share_location);
        shareLocationBox.setChecked(PreferenceStore.getInstance().getBoolean(PreferenceKeys.shareLocation, false));
        // A click listener runs only for user clicks, after the box has already toggled, so the
        // setChecked calls in this class never reach it or request the permission again.
        shareLocationBox.setOnClickListener(v -> {
            if (shareLocationBox.isChecked()) {
                // Stays off until the permission is granted.
                shareLocationBox.setChecked(false);
                SettingLocationPermissions.requestLocation(this);
            } else {
                // Unchecking needs no permission, so the preference is cleared at once.
                setShareLocation(false);
            }
        });
    }

    private void bind(int viewId, final String key) {
        CheckBox box = findViewById(viewId);
        box.setChecked(PreferenceStore.getInstance().getBoolean(key, false));
        // Every change, whether from the user or from setChecked, is written at once under key.
        box.setOnCheckedChangeListener((view, checked) -> PreferenceStore.getInstance().putBoolean(key, checked));
    }

    private void setShareLocation(boolean share) {
        PreferenceStore.getInstance().putBoolean(PreferenceKeys.shareLocation, share);
        shareLocationBox.setChecked(share);
    }

    void onLocationGranted() {
        if (LocationUtils.isLocationEnabled(this)) {
            setShareLocation(true);
        } else {
            // The result comes back through onActivityResult with REQUEST_LOCATION_SETTINGS.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
        }
    }

    /** Back from the location settings, with the permission still granted. */
    void onRetryLocationGranted() {
        if (LocationUtils.isLocationEnabled(this)) {
            setShareLocation(true);
        } else {
            // The box stays off and the settings screen is not opened again.
            showToast(R.string.room_location_need_gps);
        }
    }

    void showLocationRationale(PermissionRequest request) {
        showPermissionRationale(R.string.setting_share_location_rationale, request);
    }

    void onLocationNeverAskAgain() {
        showToast(R.string.permission_gps_neveraskagain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen returns no useful result code, so the location check is made again
        // whatever it reports.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            SettingLocationPermissions.requestLocationRetry(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result and this activity on to SettingLocationPermissions.
        SettingLocationPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
