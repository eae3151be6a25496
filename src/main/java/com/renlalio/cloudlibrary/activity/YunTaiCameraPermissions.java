/*
 * Asks for the camera permission on behalf of YunTaiActivity and turns the outcome into
 * onPermissionGranted, onPermissionDenied or onNeverAskAgain. When the permission is missing and a
 * rationale is advised, the activity gets a request object and decides whether to proceed.
 * Otherwise the system dialog opens at once, and its answer must be fed back through
 * onRequestPermissionsResult.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class YunTaiCameraPermissions {
  private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

  /**
   * Code 13 links the system's answer back to this flow in the switch below.
   */
  private static final int requestCode = 13;

  private YunTaiCameraPermissions() {
  }

  static void requestCamera(@NonNull YunTaiActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
      activity.showRationale(new YunTaiCameraRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, cameraPermissions, requestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull YunTaiActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case YunTaiCameraPermissions.requestCode:
        // verifyPermissions needs every entry in grantResults to be granted; a single camera entry
        // of PERMISSION_DENIED goes to the refusal branch.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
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

  private static final class YunTaiCameraRequest implements PermissionRequest {
    private final WeakReference<YunTaiActivity> activityRef;

    private YunTaiCameraRequest(@NonNull YunTaiActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      YunTaiActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, cameraPermissions, requestCode);
    }

    @Override
    public void cancel() {
      // The activity is fetched again on each call and the method returns on null, so a collected
      // activity is never touched.
      YunTaiActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onPermissionDenied();
    }
  }
}
