/*
 * Runs the location permission flow for DiscoveryFragment by hand with PermissionsDispatcher's
 * PermissionUtils. requestLocationPermission opens the measure screen at once, shows a rationale
 * with a callback, or asks the system using REQUEST_LOCATION. The fragment forwards its permission
 * results to handlePermissionResult, which opens the screen, reports never-ask-again, or reports a
 * denial.
 */
package com.renlalio.cloudlibrary.fragment;

import android.Manifest;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LocationPermissions  {

    private LocationPermissions() {
    }

    /**
     * The same code is used to request and to match results; handlePermissionResult ignores any
     * other code.
     */
    private static final int REQUEST_LOCATION = 2;

    private static final String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    static void requestLocationPermission(@NonNull DiscoveryFragment discoveryFragment) {
        if (PermissionUtils.hasSelfPermissions(discoveryFragment.requireActivity(), LOCATION_PERMISSIONS)) {
            discoveryFragment.openMeasureReference();
        } else {
            // When the system advises a rationale, the fragment's handler gets a callback it can
            // proceed or cancel through.
            if (PermissionUtils.shouldShowRequestPermissionRationale(discoveryFragment, LOCATION_PERMISSIONS)) {
                discoveryFragment.onLocationRationale(new LocationPermissionCallback(discoveryFragment));
            } else {
                discoveryFragment.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION);
            }
        }
    }

    static void handlePermissionResult(@NonNull DiscoveryFragment discoveryFragment, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // verifyPermissions requires every grant result to be granted. After a refusal, a
                // false rationale flag means the user chose not to be asked again.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    discoveryFragment.openMeasureReference();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(discoveryFragment, LOCATION_PERMISSIONS)) {
                    discoveryFragment.onLocationNeverAskAgain();
                } else {
                    discoveryFragment.onLocationDenied();
                }
                break;
            default:
                break;
        }
    }

    private static final class LocationPermissionCallback implements PermissionRequest {
        /**
         * Held weakly so a pending rationale does not keep the fragment alive. proceed and cancel
         * do nothing once it is gone.
         */
        private final WeakReference<DiscoveryFragment> fragmentRef;

        private LocationPermissionCallback(@NonNull DiscoveryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void proceed() {
            final DiscoveryFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION);
        }

        @Override
        public void cancel() {
            final DiscoveryFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.onLocationDenied();
        }
    }
}
