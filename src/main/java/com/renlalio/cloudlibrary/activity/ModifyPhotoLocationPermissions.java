/*
 * Handles the fine and coarse location permission request for ModifyPhotoActivity with request
 * code 5. A call to requestLocation ends in one of three places: an immediate onPermissionGranted,
 * a rationale shown by the activity with a request object it can proceed with or cancel, or the
 * system dialog. The dialog's outcome comes back through onRequestPermissionsResult.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ModifyPhotoLocationPermissions {
  private static final String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final int requestCode = 5;

  private ModifyPhotoLocationPermissions() {
  }

  /**
   * Checking the permissions already held comes first, so no dialog is shown when nothing needs to
   * be asked.
   */
  static void requestLocation(@NonNull ModifyPhotoActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
      activity.showRationale(new ModifyPhotoLocationRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, locationPermissions, requestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull ModifyPhotoActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case ModifyPhotoLocationPermissions.requestCode:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          // The rationale flag is read again after the refusal: false means further requests would
          // be denied automatically, and true means the user may still be asked.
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

  private static final class ModifyPhotoLocationRequest implements PermissionRequest {
    private final WeakReference<ModifyPhotoActivity> activityRef;

    private ModifyPhotoLocationRequest(@NonNull ModifyPhotoActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      ModifyPhotoActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, locationPermissions, requestCode);
    }

    /**
     * Cancelling the rationale is reported the same way as a plain refusal.
     */
    @Override
    public void cancel() {
      ModifyPhotoActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onPermissionDenied();
    }
  }
}
