/*
 * Shows the logged-in user's name and ID from preferences, plus the head photo. The photo comes
 * from the local head photo file when that file has content, otherwise it is loaded through
 * HeadTask. Tapping the photo asks for camera permission through AboutmeCameraPermissions, which
 * calls the permission methods here, and only a grant opens the photo picker. A picked photo goes
 * to saveHead, which compresses it once, then both stores and uploads those bytes. A result from
 * the login started by the exit popup finishes this screen, passing relogin on success; every
 * other result goes to the picker.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.HeadTask;
import com.renlalio.cloudlibrary.businessutil.LoginSessionUtil;
import com.renlalio.cloudlibrary.businessutil.PhotoPickDialog;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.CommonUtils;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.AsyncHttpHelper;
import com.renlalio.common.async.JsonResponseHandler;

import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import permissions.dispatcher.PermissionRequest;

/**
 * The user: head photo, name and ID. A tap on the photo takes or picks a new one (camera
 * permission), kept as the head photo file and sent to the server; exit account leaves through
 * LoginSessionUtil's popup, and this screen closes after the new login.
 */
public class AboutmeActivity extends BaseActivity {

    /**
     * Set both by the initial load and by saveHead.
     */
    private ImageView headView;
    /**
     * Created in onCreate and used by onPermissionGranted and onActivityResult, so those must only
     * run after onCreate.
     */
    private PhotoPickDialog photoPickDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutme);
        PreferenceStore preferences = PreferenceStore.getInstance();
        ((TextView) findViewById(R.id.tv_name)).setText(preferences.getStringOrDefault(PreferenceKeys.userNm, ""));
        ((TextView) findViewById(R.id.tv_id)).setText(preferences.getStringOrDefault(PreferenceKeys.userName, ""));
        headView = findViewById(R.id.imgv_head);
        File head = new File(StoragePaths.getHeadPhotoPath());
        // length() is 0 for a missing file as well as an empty one, so both cases fall back to
        // HeadTask.
        if (head.length() > 0) {
            headView.setImageBitmap(BitmapFactory.decodeFile(head.getPath()));
        } else {
            HeadTask.load(bmp -> {
                // A null result leaves the layout's default image in place.
                if (bmp != null) {
                    headView.setImageBitmap(bmp);
                }
            });
        }
        photoPickDialog = new PhotoPickDialog(this);
        photoPickDialog.setImagePath(head.getPath());
        photoPickDialog.setAnchorViewId(R.id.about_me);
        photoPickDialog.setCallback(this::saveHead);
        // The picker is not opened here; it opens only from onPermissionGranted, once the camera
        // permission is held.
        headView.setOnClickListener(v -> AboutmeCameraPermissions.requestCamera(this));
        findViewById(R.id.btn_exit_account).setOnClickListener(v -> LoginSessionUtil.showExitPopup(this));
    }

    /** Shows the new head photo, keeps it as the head photo file and uploads it (key_url_upload_head). */
    private void saveHead(Bitmap bitmap) {
        // A null bitmap changes nothing: no display, no file and no upload.
        if (bitmap == null) {
            return;
        }
        headView.setImageBitmap(bitmap);
        // Compressed once into memory, so the saved file and the uploaded body are the same bytes.
        // 90 is the JPEG quality on the 0 to 100 scale.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A write failure is only logged. The upload still proceeds from the in-memory bytes, so
        // the server can receive a photo the file lacks.
        try (FileOutputStream out = new FileOutputStream(StoragePaths.getHeadPhotoPath())) {
            jpeg.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        PreferenceStore preferences = PreferenceStore.getInstance();
        // Name and token are URL-encoded into the query, so a user name "a b" becomes n=a%20b. A
        // missing preference gives an empty value.
        String url = preferences.getStringOrDefault(PreferenceKeys.urlUploadHead, "")
                + "?n=" + Uri.encode(preferences.getStringOrDefault(PreferenceKeys.userName, ""))
                + "&p=" + Uri.encode(preferences.getStringOrDefault(PreferenceKeys.userToken, ""));
        // The outcome is reported only as a toast, and the stored file is kept either way.
        new AsyncHttpHelper().postEntity("AboutmeActivity", url, new ByteArrayEntity(jpeg.toByteArray()),
                "image/jpeg", new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        showToast(R.string.about_me_head_uploaded);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        showToast(R.string.about_me_head_upload_fail);
                    }
                });
    }

    /**
     * Called by AboutmeCameraPermissions; these four methods are package-private so that class can
     * reach them.
     */
    void onPermissionGranted() {
        photoPickDialog.showPickerDialog();
    }

    void showRationale(PermissionRequest request) {
        showPermissionRationale(R.string.permission_camera_rationale, request);
    }

    void onPermissionDenied() {
        showToast(R.string.permission_camera_denied);
    }

    void onNeverAskAgain() {
        showToast(R.string.permission_camera_neveraskagain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login request code is the login string's resource ID reduced to an unsigned short.
        // HomepageActivity checks the same value, and the reduction keeps it within the 16 bits
        // that activity request codes allow.
        if (requestCode == CommonUtils.toUnsignedShort(R.string.common_login)) {
            if (resultCode == RESULT_OK) {
                // The home screen starts push and syncs for the new login.
                setResult(RESULT_OK, new Intent().putExtra("relogin", true));
            }
            // The screen closes whether or not the new login succeeded.
            finish();
        } else {
            // Every other result is treated as coming from the photo picker.
            photoPickDialog.handleResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets AboutmeCameraPermissions decide which of the permission methods above to call.
        AboutmeCameraPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
