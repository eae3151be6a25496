package com.renlalio.cloudlibrary.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.HouseExportUtil;
import com.renlalio.cloudlibrary.businessutil.PhotoGalleryManager;
import com.renlalio.cloudlibrary.drawing.Label;
import com.renlalio.cloudlibrary.drawing.Polyline;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LocationUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

/**
 * A photo (extra "path", a .jpg) with the annotations of the XML beside it (labels and strokes)
 * drawn in, as the zips carry it; save writes that JPEG as a new picture.
 */
public class ModifyPhotoActivity extends BaseActivity {

    private byte[] annotatedJpeg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_photo);
        String path = getIntent().getStringExtra("path");
        ArrayList<Label> labels = new ArrayList<Label>();
        List<Polyline> polylines = new ArrayList<Polyline>();
        HouseExportUtil.loadAnnotationsXml(path.replace(".jpg", ".xml"), labels, polylines);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        HouseExportUtil.saveAnnotatedBitmap(BitmapFactory.decodeFile(path), jpeg, labels, polylines);
        annotatedJpeg = jpeg.toByteArray();
        ((ImageView) findViewById(R.id.imgv_modify_photo)).setImageBitmap(
                BitmapFactory.decodeByteArray(annotatedJpeg, 0, annotatedJpeg.length));
        findViewById(R.id.btn_save_photo).setOnClickListener(v -> save());
        if (PreferenceStore.getInstance().getBoolean(PreferenceKeys.shareLocation, false)) {
            ModifyPhotoLocationPermissions.requestLocation(this);
        }
    }

    private void save() {
        String picturePath = PhotoGalleryManager.getInstance().newPicturePath();
        try (FileOutputStream out = new FileOutputStream(picturePath)) {
            out.write(annotatedJpeg);
            showMessage(getString(R.string.modify_photo_saved, picturePath));
        } catch (IOException e) {
            showToast(R.string.modify_photo_save_fail);
        }
    }

    /** Sharing the location (SHARE_LOCATION) needs the location service on. */
    void onPermissionGranted() {
        if (!LocationUtils.isLocationEnabled(this)) {
            showToast(R.string.room_location_need_gps);
        }
    }

    void showRationale(PermissionRequest request) {
        showPermissionRationale(R.string.room_location_rationale, request);
    }

    void onPermissionDenied() {
        showToast(R.string.permission_gps_denied);
    }

    void onNeverAskAgain() {
        showToast(R.string.permission_gps_neveraskagain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ModifyPhotoLocationPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
