/*
 * Requests three permissions for HomepageActivity as a single group under one request code.
 * requestStorage calls onPermissionGranted straight away when all three are already held. When the
 * system advises an explanation, it defers to the activity's rationale UI; otherwise it opens the
 * system dialog. The activity must pass its result callback into onRequestPermissionsResult.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class HomepageStoragePermissions {
  private static final String[] storagePermissions = new String[]{"android.permission.INTERNET", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * The switch matches results against the value 4; a result with any other code falls to the
   * default branch and is ignored.
   */
  private static final int requestCode = 4;

  private HomepageStoragePermissions() {
  }

  static void requestStorage(@NonNull HomepageActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, storagePermissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
      activity.showRationale(new HomepageStorageRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, storagePermissions, requestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull HomepageActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case HomepageStoragePermissions.requestCode:
        // If any one of the three permissions is refused, the whole group counts as refused.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePermissions)) {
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

  private static final class HomepageStorageRequest implements PermissionRequest {
    private final WeakReference<HomepageActivity> activityRef;

    private HomepageStorageRequest(@NonNull HomepageActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      HomepageActivity activity = activityRef.get();
      // The activity may already be gone when the user answers the rationale prompt, so in that
      // case the request is silently dropped.
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, storagePermissions, requestCode);
    }

    @Override
    public void cancel() {
      HomepageActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onPermissionDenied();
    }
  }
}
