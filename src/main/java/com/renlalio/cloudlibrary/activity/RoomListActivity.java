/*
 * Lists one customer's rooms from a RoomListStore. The whole list is reread from the store on
 * resume, on an upload broadcast and after each add or delete, so rows always reflect saved data.
 * Each row binds its buttons to its own RoomBean. The camera button stores that room in
 * captureRoom, so the later permission grant and capture result know where the photo belongs. The
 * same handler is given to AddRoomHelper and SendToComputerHelper, but it acts only on
 * MSG_ROOM_ADDED.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.renlalio.cloudlibrary.ActivityRoutes;
import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AddRoomHelper;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.CameraHelper;
import com.renlalio.cloudlibrary.businessutil.CustomerActionUtil;
import com.renlalio.cloudlibrary.businessutil.CustomerUploader;
import com.renlalio.cloudlibrary.businessutil.CustomerZipShare;
import com.renlalio.cloudlibrary.businessutil.SendToComputerHelper;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LocationUtils;

import java.io.File;

import permissions.dispatcher.PermissionRequest;

/**
 * A customer's rooms (extra "customer"), each with its icon and files: a photo taken into it, its
 * photo wall, its drawing, its deletion. Rooms are added through AddRoomHelper's dialog.
 */
public class RoomListActivity extends BaseActivity {

    /**
     * Matched in onActivityResult to tell the camera result apart from others.
     */
    private static final int REQUEST_CAPTURE = 1;

    private Customer customer;
    private RoomListStore store;
    private ArrayAdapter<RoomBean> adapter;
    /**
     * Set by a row's camera button before the permission request and read by onCameraGranted and
     * onActivityResult; a tap on another row replaces it.
     */
    private RoomBean captureRoom;
    /**
     * Path returned by startCapture; an empty value makes onActivityResult ignore the capture.
     */
    private String cameraPath;

    /**
     * AddRoomHelper hands the new room over here; it is saved for the customer with its folder,
     * which a merge moves (transferRooms) before any file is made in it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == AddRoomHelper.MSG_ROOM_ADDED) {
            RoomBean room = (RoomBean) msg.obj;
            // The folder is created before the room is stored, so the photo wall and recorder find
            // it when they write into it.
            new File(roomDirectory(customer, room)).mkdirs();
            store.addRoomForCustomer(room, customer);
            refresh();
        }
        // Consumes every message, including those SendToComputerHelper may post, without acting on
        // them.
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        customer = (Customer) getIntent().getSerializableExtra("customer");
        store = new RoomListStore(customer.getCid(), customer.isTemp());
        setTitle(customer.getCname());
        adapter = new RoomAdapter();
        ListView listView = findViewById(R.id.lv_rooms);
        listView.setAdapter(adapter);
        // Shown in place of the list while the adapter has no rooms.
        listView.setEmptyView(findViewById(R.id.tv_empty));
        findViewById(R.id.btn_add_room).setOnClickListener(
                v -> AddRoomHelper.showRoomTypeDialog(this, handler, customer));
        // Each action's button is hidden unless AppConfig enables it.
        showAction(R.id.btn_send_weixin, AppConfig.isSendToWeixinEnabled(this), v -> CustomerZipShare.shareCustomer(this, customer));
        showAction(R.id.btn_send_computer, AppConfig.isSendToComputerEnabled(this), v -> SendToComputerHelper.shareByQq(this, handler, customer));
        showAction(R.id.btn_onekey_upload, AppConfig.isOnekeyUploadEnabled(this), v -> CustomerUploader.uploadCustomer(this, customer));
        // The upload service reports each file it sent to the screen that started it.
        registerReceiver(uploadReceiver, new IntentFilter("broadcast_onekeyupload"),
                AppConfig.getBrandPrivatePermission(this), null);
        // The location permission is asked for only when location sharing is switched on in the
        // settings.
        if (PreferenceStore.getInstance().getBoolean(PreferenceKeys.shareLocation, false)) {
            RoomListPermissions.requestLocation(this);
        }
    }

    /**
     * Field initializers run at construction, before onCreate, so this receiver already exists
     * when onCreate registers it.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast, whatever its extras, rereads the whole list.
            refresh();
        }
    };

    private void showAction(int id, boolean enabled, View.OnClickListener listener) {
        View button = findViewById(id);
        // A hidden button keeps its listener, but it cannot be tapped while GONE.
        button.setVisibility(enabled ? View.VISIBLE : View.GONE);
        button.setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate does not fill the list; this first refresh, and each one on returning from the
        // photo wall or drawing, does it.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, which every instance makes, so the unregister
        // always has a receiver to remove.
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    /** Rereads the list: the photo wall and the upload service write it through their own stores. */
    private void refresh() {
        store.loadHouse(true);
        // Clears the rows and adds all the rooms again, so none are left over from the previous
        // read.
        adapter.clear();
        adapter.addAll(store.listRooms());
    }

    /** The folder of a room's files. */
    static String roomDirectory(Customer customer, RoomBean room) {
        // Room folders sit directly under the customer directory; a room_id of 12 gives that
        // directory followed by a separator and 12.
        return StoragePaths.getCustomerDirectory(customer.getCid(), customer.isTemp()) + File.separator + room.room_id;
    }

    /**
     * Deleted rooms keep their files and stay in the list with status "2"; a temporary customer
     * without rooms is removed and its list closes.
     */
    private void deleteRoom(RoomBean room) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.room_delete_confirm, room.room_name))
                .setPositiveButton(R.string.common_comfirm, (dialog, which) -> {
                    // The room is looked up by id in the store, so the status lands on the object
                    // saveHouse writes rather than on the adapter's copy.
                    store.findRoomById(room.room_id).setRoom_status("2");
                    store.saveHouse();
                    // The room stays in the store and its files are kept.
                    refresh();
                    // A temporary customer whose last room is gone is gone too.
                    if (CustomerActionUtil.checkCustomerState(this, customer) == CustomerActionUtil.STATUS_LOCAL_DELETED) {
                        // Closes this list once the customer itself has been removed.
                        finish();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    void onCameraGranted() {
        // The folder comes from captureRoom, the room whose camera button started the request.
        cameraPath = CameraHelper.startCapture(this,
                new Intent().putExtra("photoPathRoot", roomDirectory(customer, captureRoom)), REQUEST_CAPTURE);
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

    /** Sharing the location (SHARE_LOCATION) needs the location service on. */
    void onLocationGranted() {
        if (!LocationUtils.isLocationEnabled(this)) {
            showToast(R.string.room_location_need_gps);
        }
    }

    void showLocationRationale(PermissionRequest request) {
        // Shows the location rationale and lets the user continue or cancel the request.
        showPermissionRationale(R.string.room_location_rationale, request);
    }

    void onLocationDenied() {
        showToast(R.string.permission_gps_denied);
    }

    void onLocationNeverAskAgain() {
        showToast(R.string.permission_gps_neveraskagain);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onResume runs after this callback, so the row's file counts refresh without calling
        // refresh here.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && !TextUtils.isEmpty(cameraPath)) {
            CameraHelper.addRoomPhoto(this, store, captureRoom, cameraPath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result and this activity on to RoomListPermissions.
        RoomListPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Builds each row from a RoomBean, with listeners that capture that room, so a recycled view
     * always acts on its current room.
     */
    private class RoomAdapter extends ArrayAdapter<RoomBean> {

        RoomAdapter() {
            super(RoomListActivity.this, R.layout.item_room);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.item_room, parent, false);
            RoomBean room = getItem(position);
            // Counts are read from the store on every bind; the first two values fill the
            // room_files text.
            int[] counts = store.getResourceCounts(room);
            ((ImageView) view.findViewById(R.id.imgv_room_icon)).setImageResource(RoomListStore.getRoomIcon(room.room_type));
            ((TextView) view.findViewById(R.id.tv_room_name)).setText(room.room_name);
            ((TextView) view.findViewById(R.id.tv_room_files)).setText(getString(R.string.room_files, counts[0], counts[1]));
            view.findViewById(R.id.btn_room_camera).setOnClickListener(v -> {
                captureRoom = room;
                RoomListPermissions.requestCamera(RoomListActivity.this);
            });
            View photos = view.findViewById(R.id.btn_room_photos);
            // The photo wall button is hidden when picOnWall is off; it defaults to shown.
            photos.setVisibility(PreferenceStore.getInstance().getBoolean(PreferenceKeys.picOnWall, true) ? View.VISIBLE : View.GONE);
            photos.setOnClickListener(v -> startActivity(new Intent(RoomListActivity.this, PhotoWallActivity.class)
                    .putExtra("customer", customer).putExtra("room", room)));
            View drawing = view.findViewById(R.id.btn_room_drawing);
            drawing.setVisibility(PreferenceStore.getInstance().getBoolean(PreferenceKeys.drawingBtnOnList, true) ? View.VISIBLE : View.GONE);
            // The drawing screen is started by its route name from ActivityRoutes, with the same
            // customer and room extras the photo wall gets.
            drawing.setOnClickListener(v -> startActivityByClassName(ActivityRoutes.drawRoomActivity,
                    new Intent().putExtra("customer", customer).putExtra("room", room)));
            view.findViewById(R.id.btn_room_delete).setOnClickListener(v -> deleteRoom(room));
            return view;
        }
    }
}
