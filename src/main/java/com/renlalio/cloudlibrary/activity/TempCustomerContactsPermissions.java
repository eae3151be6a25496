/*
 * Requests the WRITE_CONTACTS permission for TempCustomerActivity under code 12. requestContacts
 * grants straight away when the permission is already held, lets the activity explain itself
 * through showRationale when the system suggests it, or opens the system dialog. The activity must
 * call onRequestPermissionsResult with its own result arguments, and that method then chooses
 * between onPermissionGranted, onPermissionDenied and onNeverAskAgain.
 */
package com.renlalio.cloudlibrary.activity;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TempCustomerContactsPermissions {
  private static final String[] contactsPermissions = new String[]{"android.permission.WRITE_CONTACTS"};

  /**
   * The switch below ignores any result that does not carry the code 12.
   */
  private static final int requestCode = 12;

  private TempCustomerContactsPermissions() {
  }

  static void requestContacts(@NonNull TempCustomerActivity activity) {
    if (PermissionUtils.hasSelfPermissions(activity, contactsPermissions)) {
      activity.onPermissionGranted();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, contactsPermissions)) {
      activity.showRationale(new TempCustomerContactsRequest(activity));
    } else {
      ActivityCompat.requestPermissions(activity, contactsPermissions, requestCode);
    }
  }

  static void onRequestPermissionsResult(@NonNull TempCustomerActivity activity, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case TempCustomerContactsPermissions.requestCode:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          activity.onPermissionGranted();
        } else {
          // The flag is read after the refusal, when a false value means the user has blocked
          // further prompts.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, contactsPermissions)) {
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
   * Lets the activity resume or abandon the request from its rationale UI; the weak reference
   * means a destroyed activity is skipped rather than kept alive.
   */
  private static final class TempCustomerContactsRequest implements PermissionRequest {
    private final WeakReference<TempCustomerActivity> activityRef;

    private TempCustomerContactsRequest(@NonNull TempCustomerActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void proceed() {
      TempCustomerActivity activity = activityRef.get();
      if (activity == null) return;
      ActivityCompat.requestPermissions(activity, contactsPermissions, requestCode);
    }

    @Override
    public void cancel() {
      TempCustomerActivity activity = activityRef.get();
      if (activity == null) return;
      activity.onPermissionDenied();
    }
  }
}
