/*
 * Runs the location permission flow for DrawRoomActivity. checkAndRequest calls back at once when
 * fine and coarse location are both held, and otherwise shows the activity's rationale or asks the
 * system. The request code ties the system result to handlePermissionResult, which the activity's
 * result callback has to call to reach the granted, denied or never-ask-again callbacks.
 */
package com.renlalio.cloudlibrary.drawing;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LocationPermissions {

    private static final int LOCATION_REQUEST_CODE = 3;

    private static final String[] LOCATION_PERMISSIONS = new String[] {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};

    private LocationPermissions() {
    }

    static void checkAndRequest(@NonNull DrawRoomActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, LOCATION_PERMISSIONS)) {
            target.onLocationPermissionGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                target.showLocationRationale(new RationaleCallback(target));
            } else {
                ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
            }
        }
    }

    static void handlePermissionResult(@NonNull DrawRoomActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationPermissionGranted();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, LOCATION_PERMISSIONS)) {
                    target.onLocationPermissionNeverAskAgain();
                } else {
                    target.onLocationPermissionDenied();
                }
                break;
            // Other request codes are ignored.
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending rationale does not keep it alive; if it has been
     * collected, proceed and cancel do nothing.
     */
    private static final class RationaleCallback implements PermissionRequest {

        private final WeakReference<DrawRoomActivity> weakTarget;

        private RationaleCallback(@NonNull DrawRoomActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            DrawRoomActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            DrawRoomActivity target = weakTarget.get();
            if (target == null) return;
            target.onLocationPermissionDenied();
        }
    }

}
