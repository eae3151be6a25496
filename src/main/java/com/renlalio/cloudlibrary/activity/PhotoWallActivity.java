/*
 * Shows one room's photos in a grid and its voice notes in a list. Both lists are rebuilt from
 * their sources rather than edited: photo paths from the room store after a capture returns, and
 * audio files from the room folder when the recorder reports a saved file. Camera and microphone
 * use both go through PhotoWallPermissions first. The capture path is held in a field between
 * starting the camera and the result arriving. Playback is stopped whenever the screen pauses.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AudioRecordHelper;
import com.renlalio.cloudlibrary.businessutil.CameraHelper;
import com.renlalio.cloudlibrary.businessutil.HouseExportUtil;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.fragment.ImageDetailFragment;

import java.io.File;

import permissions.dispatcher.PermissionRequest;

/**
 * One room's photo wall (extras "customer" and "room"): its photos, a photo taken into it, each
 * photo full screen (tap) or with its annotations (long press), and its voice notes, recorded into
 * the room's folder and played or stopped with a tap.
 */
public class PhotoWallActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to tell the camera result apart from others.
     */
    private static final int REQUEST_CAPTURE = 1;

    private Customer customer;
    private RoomBean room;
    private RoomListStore store;
    private String roomDirectory;
    /**
     * Path returned by startCapture and kept until the result arrives; an empty value makes
     * onActivityResult ignore the capture.
     */
    private String cameraPath;
    private ArrayAdapter<String> photoAdapter;
    private ArrayAdapter<File> audioAdapter;
    private AudioRecordHelper audioRecordHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_wall);
        customer = (Customer) getIntent().getSerializableExtra("customer");
        room = (RoomBean) getIntent().getSerializableExtra("room");
        // The store is keyed by the customer id and temporary flag, the same pair refreshPhotos
        // uses to make absolute paths.
        store = new RoomListStore(customer.getCid(), customer.isTemp());
        // RoomListActivity builds the same folder, so photos and recordings go to the room's
        // directory.
        roomDirectory = RoomListActivity.roomDirectory(customer, room);
        setTitle(room.room_name);
        // Runs on the main looper, so refreshAudios can change the adapter safely; all messages
        // are consumed, and only MSG_RECORD_SAVED triggers a refresh.
        audioRecordHelper = new AudioRecordHelper(this, new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == AudioRecordHelper.MSG_RECORD_SAVED) {
                refreshAudios();
            }
            return true;
        }));

        photoAdapter = new ArrayAdapter<String>(this, R.layout.item_photo) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // Reuses a recycled row when one is given and inflates a new one only otherwise.
                ImageView view = (ImageView) (convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_photo, parent, false));
                ImageLoader.getInstance().displayImage("file://" + getItem(position), view);
                return view;
            }
        };
        GridView photos = findViewById(R.id.gv_photos);
        photos.setAdapter(photoAdapter);
        // The detail fragment is added over the fl_image_detail container and put on the back
        // stack, so Back closes the full-screen photo instead of the activity.
        photos.setOnItemClickListener((parent, view, position, id) -> getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_image_detail, ImageDetailFragment.newInstance("file://" + photoAdapter.getItem(position)))
                .addToBackStack(null).commit());
        photos.setOnItemLongClickListener((parent, view, position, id) -> {
            // The editor gets the absolute .jpg path and finds its annotations XML beside it.
            startActivity(new Intent(this, ModifyPhotoActivity.class)
                    .putExtra("path", photoAdapter.getItem(position)));
            // Returning true consumes the long press, so the tap handler does not also open the
            // full-screen view.
            return true;
        });

        audioAdapter = new ArrayAdapter<File>(this, R.layout.item_audio) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_audio, parent, false);
                ((TextView) view.findViewById(R.id.tv_audio_name)).setText(getItem(position).getName());
                return view;
            }
        };
        ListView audios = findViewById(R.id.lv_audios);
        audios.setAdapter(audioAdapter);
        // The row's icon view is passed along with the file path, so the helper can show that
        // row's playing state.
        audios.setOnItemClickListener((parent, view, position, id) -> audioRecordHelper.togglePlayback(
                audioAdapter.getItem(position).getPath(), view.findViewById(R.id.imgv_audio)));

        // The capture starts only from onCameraGranted, after the permission helper reports a
        // grant.
        findViewById(R.id.btn_take_photo).setOnClickListener(v -> PhotoWallPermissions.requestCamera(this));
        findViewById(R.id.btn_record).setOnClickListener(v -> PhotoWallPermissions.requestMic(this));
        refreshPhotos();
        refreshAudios();
    }

    private void refreshPhotos() {
        photoAdapter.clear();
        // Stored resource paths are relative to the customer's storage and are turned into
        // absolute ones for display and editing.
        for (String path : store.getResourcePaths(room.room_id)) {
            photoAdapter.add(StoragePaths.toAbsolutePath(path, customer.getCid(), customer.isTemp()));
        }
    }

    private void refreshAudios() {
        audioAdapter.clear();
        File[] files = HouseExportUtil.listAudioFiles(roomDirectory);
        // A null result leaves the list empty instead of failing.
        if (files != null) {
            audioAdapter.addAll(files);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any voice note playing, so sound does not continue after the user leaves the
        // screen.
        audioRecordHelper.stopPlayback();
    }

    void onCameraGranted() {
        // photoPathRoot tells the capture where to save the file.
        cameraPath = CameraHelper.startCapture(this, new Intent().putExtra("photoPathRoot", roomDirectory), REQUEST_CAPTURE);
    }

    void showCameraRationale(PermissionRequest request) {
        showPermissionRationale(R.string.permission_camera_rationale, request);
    }

    void onCameraDenied() {
        showToast(R.string.permission_camera_denied);
    }

    void onCameraNeverAskAgain() {
        showToast(R.string.permission_camera_neveraskagain);
    }

    void onMicGranted() {
        // Recordings are saved into the room folder, and the MSG_RECORD_SAVED message then makes
        // the list reread it.
        audioRecordHelper.startRecording(roomDirectory);
    }

    void showMicRationale(PermissionRequest request) {
        showPermissionRationale(R.string.permission_record_rationale, request);
    }

    void onMicDenied() {
        showToast(R.string.permission_record_denied);
    }

    void onMicNeverAskAgain() {
        showToast(R.string.permission_record_neveraskagain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or one started without a path, adds nothing.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && !TextUtils.isEmpty(cameraPath)) {
            // Adds the new file to the room in the store, then rereads the store so the grid shows
            // it.
            CameraHelper.addRoomPhoto(this, store, room, cameraPath);
            refreshPhotos();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result and this activity on to PhotoWallPermissions.
        PhotoWallPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
