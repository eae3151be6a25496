/*
 * Requests fine and coarse location for SettingActivity through two entry points, requestLocation
 * and requestLocationRetry. Both ask for the same two permissions, but under codes 10 and 11, so a
 * grant is reported to onLocationGranted or onRetryLocationGranted respectively. The two flows
 * share showLocationRationale and onLocationNeverAskAgain. Unlike the other flows, a refusal the
 * user can still be asked about, or a cancelled rationale, produces no callback at all, so the
 * activity hears nothing in that case.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SettingLocationPermissions {
    private static final String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Holds the same two permissions as locationPermissions; only the request code differs, and
     * that code is what separates the retry flow from the first one.
     */
    private static final String[] retryLocationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    private static final int locationRequestCode = 10;

    private static final int retryRequestCode = 11;

    private SettingLocationPermissions() {
    }

    static void requestLocation(@NonNull SettingActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
            activity.onLocationGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
            activity.showLocationRationale(new SettingLocationRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, locationPermissions, locationRequestCode);
        }
    }

    /**
     * If the permissions are already held, this calls onRetryLocationGranted right away instead of
     * onLocationGranted.
     */
    static void requestLocationRetry(@NonNull SettingActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, retryLocationPermissions)) {
            activity.onRetryLocationGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, retryLocationPermissions)) {
            // showLocationRationale alone does not tell the activity which flow it came from; the
            // request object it receives decides which code is used when proceed is called.
            activity.showLocationRationale(new SettingLocationRetryRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, retryLocationPermissions, retryRequestCode);
        }
    }

    static void onRequestPermissionsResult(@NonNull SettingActivity activity, int requestCode,
                                           int[] grantResults) {
        switch (requestCode) {
            case locationRequestCode:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onLocationGranted();
                } else {
                    // Only the never-ask-again case is reported; for example, a refusal with the
                    // rationale flag still true returns without calling the activity.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
                        activity.onLocationNeverAskAgain();
                    }
                }
                break;
            case retryRequestCode:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onRetryLocationGranted();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, retryLocationPermissions)) {
                        activity.onLocationNeverAskAgain();
                    }
                }
                break;
            default:
                break;
        }
    }

    private static final class SettingLocationRequest implements PermissionRequest {
        private final WeakReference<SettingActivity> activityRef;

        private SettingLocationRequest(@NonNull SettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            SettingActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, locationPermissions, locationRequestCode);
        }

        /**
         * Because cancel is empty, dismissing the rationale leaves the activity without a denial
         * callback.
         */
        @Override
        public void cancel() {
        }
    }

    private static final class SettingLocationRetryRequest implements PermissionRequest {
        private final WeakReference<SettingActivity> activityRef;

        private SettingLocationRetryRequest(@NonNull SettingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            SettingActivity activity = activityRef.get();
            if (activity == null) return;
            // Asking again with the retry code sends the eventual result to the retry branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, retryLocationPermissions, retryRequestCode);
        }

        @Override
        public void cancel() {
        }
    }
}
