/*
 * Runs the location permission request for CustomerInfoActivity. requestLocation reports a grant
 * the app already holds, passes a rationale request to the activity, or asks the system directly.
 * onRequestPermissionsResult later turns the system's answer into one of three activity callbacks.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CustomerInfoLocationPermissions {
  /**
   * Fine and coarse location are requested together; hasSelfPermissions and verifyPermissions
   * succeed only when every entry is granted.
   */
  private static final String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final int requestCode = 1;

  private CustomerInfoLocationPermissions() {
  }

  static void requestLocation(@NonNull CustomerInfoActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
      activity.showRationale(new CustomerInfoLocationRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, locationPermissions, requestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull CustomerInfoActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case CustomerInfoLocationPermissions.requestCode:
        // An empty grant array, which arrives when the dialog is interrupted, fails verification
        // and falls into the refusal branches.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
            activity.onNeverAskAgain();
          } else {
            activity.onPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the activity through a WeakReference so that a rationale dialog left open after the
   * activity is destroyed does not keep it alive; proceed and cancel do nothing once it has been
   * collected.
   */
  private static final class CustomerInfoLocationRequest implements PermissionRequest {
    private final WeakReference<CustomerInfoActivity> activityRef;

    private CustomerInfoLocationRequest(@NonNull CustomerInfoActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      CustomerInfoActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, locationPermissions, requestCode);
    }

    @Override
    public void cancel() {
      CustomerInfoActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onPermissionDenied();
    }
  }
}
