/*
 * Coordinates location and camera permission requests for RoomListActivity. Each kind has its own
 * permission array, its own request code (8 for location, 9 for camera), its own rationale request
 * class, and its own granted, denied and never-ask-again callbacks. A request method reports a
 * grant already held, passes a rationale request to the activity, or starts the system dialog. The
 * activity's permission result must be passed on to onRequestPermissionsResult, which routes it by
 * code to the matching callbacks.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RoomListPermissions {
  /**
   * Fine and coarse location are treated as one unit: the grant checks pass only when every entry
   * in the array is granted.
   */
  private static final String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

  private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

  private static final int locationRequestCode = 8;

  private static final int cameraRequestCode = 9;

  private RoomListPermissions() {
  }

  static void requestCamera(@NonNull RoomListActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
      activity.onCameraGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
      activity.showCameraRationale(new RoomListCameraRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, cameraPermissions, cameraRequestCode);
    }
  }

  static void requestLocation(@NonNull RoomListActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
      // This is the same callback the system dialog triggers on a grant, so the activity sees one
      // path whether or not a dialog was shown.
      activity.onLocationGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
      activity.showLocationRationale(new RoomListLocationRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, locationPermissions, locationRequestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull RoomListActivity activity, int requestCode,
      int[] grantResults) {
    // Codes other than 8 and 9 are left alone, so other results the activity receives are not
    // mistaken for these two flows.
    switch (requestCode) {
      case locationRequestCode:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onLocationGranted();
        } else {
          // A false rationale flag after a refusal means the system will not show the dialog
          // again, hence the separate never-ask-again callback.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
            activity.onLocationNeverAskAgain();
          } else {
            activity.onLocationDenied();
          }
        }
        break;
      case cameraRequestCode:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onCameraGranted();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
            activity.onCameraNeverAskAgain();
          } else {
            activity.onCameraDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class RoomListCameraRequest implements PermissionRequest {
    private final WeakReference<RoomListActivity> activityRef;

    private RoomListCameraRequest(@NonNull RoomListActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      RoomListActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, cameraPermissions, cameraRequestCode);
    }

    @Override
    public void cancel() {
      RoomListActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onCameraDenied();
    }
  }

  /**
   * Holds the activity weakly for the location rationale. proceed asks again with code 8 and
   * cancel reports onLocationDenied; both are skipped if the activity has been collected.
   */
  private static final class RoomListLocationRequest implements PermissionRequest {
    private final WeakReference<RoomListActivity> activityRef;

    private RoomListLocationRequest(@NonNull RoomListActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      RoomListActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, locationPermissions, locationRequestCode);
    }

    @Override
    public void cancel() {
      RoomListActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onLocationDenied();
    }
  }
}
