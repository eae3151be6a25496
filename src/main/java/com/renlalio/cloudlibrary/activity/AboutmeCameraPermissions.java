/*
 * Drives the runtime request for the camera permission on behalf of AboutmeActivity, using the
 * PermissionUtils helpers from PermissionsDispatcher. requestCamera does one of three things: it
 * reports a grant the app already holds, it hands the activity a rationale request object, or it
 * asks the system. The system's answer must then be forwarded to onRequestPermissionsResult, which
 * maps it to a granted, denied or never-ask-again callback on the activity.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AboutmeCameraPermissions {
  private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

  /**
   * Tags the system request so that onRequestPermissionsResult can recognise its result; it must
   * differ from any other request code the activity uses.
   */
  private static final int requestCode = 0;

  private AboutmeCameraPermissions() {
  }

  static void requestCamera(@NonNull AboutmeActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
      activity.showRationale(new AboutmeCameraRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, cameraPermissions, requestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull AboutmeActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case AboutmeCameraPermissions.requestCode:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          // After a refusal, a false rationale flag means the user chose not to be asked again, so
          // the activity is sent down its never-ask-again path.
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

  private static final class AboutmeCameraRequest implements PermissionRequest {
    private final WeakReference<AboutmeActivity> activityRef;

    private AboutmeCameraRequest(@NonNull AboutmeActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      AboutmeActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, cameraPermissions, requestCode);
    }

    @Override
    public void cancel() {
      AboutmeActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onPermissionDenied();
    }
  }
}
