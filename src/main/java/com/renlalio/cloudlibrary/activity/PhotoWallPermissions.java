/*
 * Manages two independent runtime permissions for PhotoWallActivity: camera and audio recording.
 * Each has its own permission array, request code, rationale object and set of activity callbacks.
 * requestCamera and requestMic follow the same path: report a grant already held, hand a request
 * object to the activity's rationale method, or ask the system. onRequestPermissionsResult tells
 * the two flows apart only by request code, so the activity must forward every permission result
 * here for either flow to complete.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PhotoWallPermissions {
  private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};

  private static final String[] micPermissions = new String[]{"android.permission.RECORD_AUDIO"};

  /**
   * Camera uses code 6 and microphone uses code 7; the two must stay distinct because the result
   * switch is the only thing that keeps the flows apart.
   */
  private static final int cameraRequestCode = 6;

  private static final int micRequestCode = 7;

  private PhotoWallPermissions() {
  }

  static void requestCamera(@NonNull PhotoWallActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
      activity.onCameraGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
      activity.showCameraRationale(new PhotoWallCameraRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, cameraPermissions, cameraRequestCode);
    }
  }

  /**
   * Mirrors requestCamera but checks only RECORD_AUDIO and reports through the microphone
   * callbacks.
   */
  static void requestMic(@NonNull PhotoWallActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, micPermissions)) {
      activity.onMicGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, micPermissions)) {
      activity.showMicRationale(new PhotoWallMicRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, micPermissions, micRequestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull PhotoWallActivity activity, int requestCode,
      int[] grantResults) {
    // For example, a result with code 7 and grant array {PERMISSION_DENIED}, where the system no
    // longer offers a rationale, ends in onMicNeverAskAgain.
    switch (requestCode) {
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
      case micRequestCode:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onMicGranted();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, micPermissions)) {
            activity.onMicNeverAskAgain();
          } else {
            activity.onMicDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the activity weakly so a pending camera rationale cannot keep a destroyed activity in
   * memory; cancel reports a camera denial.
   */
  private static final class PhotoWallCameraRequest implements PermissionRequest {
    private final WeakReference<PhotoWallActivity> activityRef;

    private PhotoWallCameraRequest(@NonNull PhotoWallActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      PhotoWallActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, cameraPermissions, cameraRequestCode);
    }

    @Override
    public void cancel() {
      PhotoWallActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onCameraDenied();
    }
  }

  /**
   * Works like the camera request, but it asks again with the microphone array and code 7, and
   * cancel reports onMicDenied.
   */
  private static final class PhotoWallMicRequest implements PermissionRequest {
    private final WeakReference<PhotoWallActivity> activityRef;

    private PhotoWallMicRequest(@NonNull PhotoWallActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      PhotoWallActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, micPermissions, micRequestCode);
    }

    @Override
    public void cancel() {
      PhotoWallActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onMicDenied();
    }
  }
}
