/*
 * Uploads a customer's pending room files strictly one at a time. Each accepted reply marks the
 * file uploaded, marks the room synced once its counts match, broadcasts the remaining count and
 * then rescans for the next file. Because the scan rereads the store, files marked in earlier
 * steps are skipped. The first failed or unreadable reply shows a failure toast and stops the
 * whole run. The static flags are raised while running and cleared in onDestroy.
 */
package com.renlalio.cloudlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.cloudlibrary.remote.HttpHelper;
import com.renlalio.cloudlibrary.remote.StringCallback;
import com.renlalio.common.CommonUtils;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.XmlUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * One-key upload (started by CustomerUploader with extras customer, sourceActivity,
 * useMobileUpload, uploadTotal): sends the customer's room files not yet uploaded, one after the
 * other, photos to key_url_upload_image and drawings to key_url_upload_xtd, and marks each one
 * uploaded in the room list. After each file the "broadcast_onekeyupload" broadcast tells the
 * source screen how many are left (needToUploadTotal). Without Wi-Fi it sends only when the user
 * agreed to mobile data.
 */
public class NetWorkListenerService extends Service {

    /** The service is running (CustomerUploader starts no second upload meanwhile). */
    public static boolean isRunning;
    /** The service is connected and writing the room lists, so the screens reread them. */
    public static boolean isConnected;

    private Customer customer;
    private RoomListStore store;
    private String sourceActivity;
    /**
     * Starts at the caller's uploadTotal and drops by one per accepted file. It is only reported;
     * the scan alone decides when to stop.
     */
    private int remaining;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while an upload is running is ignored, so a second request's extras are dropped
        // rather than queued.
        if (!isRunning) {
            customer = intent == null ? null : (Customer) intent.getSerializableExtra("customer");
            // A null intent or customer, or no Wi-Fi without consent to mobile data, stops the
            // service before any flag is raised.
            if (customer == null || !(CommonUtils.isWifiConnected(this) || intent.getBooleanExtra("useMobileUpload", false))) {
                stopSelf();
            } else {
                isRunning = true;
                isConnected = true;
                store = new RoomListStore(customer.getCid(), customer.isTemp());
                sourceActivity = intent.getStringExtra("sourceActivity");
                remaining = intent.getIntExtra("uploadTotal", 0);
                uploadNext();
            }
        }
        return START_NOT_STICKY;
    }

    /** The first file not yet uploaded, in room order; with none left the upload ends. */
    private void uploadNext() {
        // Reads the rooms from the store on every call, so a file marked uploaded after the
        // previous reply is no longer picked.
        for (RoomBean room : store.listRooms()) {
            for (RoomResourceBean resource : room.resource) {
                if (!resource.isDelete() && !resource.isUploaded()) {
                    upload(room, resource);
                    return;
                }
            }
        }
        finish(true);
    }

    private void upload(final RoomBean room, final RoomResourceBean resource) {
        PreferenceStore preferences = PreferenceStore.getInstance();
        Map<String, Object> form = new HashMap<String, Object>();
        form.put("n", preferences.getStringOrDefault(PreferenceKeys.userName, ""));
        // The token's field name depends on the brand: auth_token for one brand, "p" otherwise.
        // The migration request uses the same rule.
        form.put(AppConfig.isBrandYf(this) ? "auth_token" : "p", preferences.getStringOrDefault(PreferenceKeys.userToken, ""));
        form.put("cid", customer.getCid());
        form.put("room_id", room.room_id);
        form.put("room_name", room.room_name);
        form.put("room_type", room.room_type);
        // Stored paths may be relative to the customer folder, so the path is resolved to an
        // absolute file before posting.
        form.put("file", new File(StoragePaths.toAbsolutePath(resource.getPath(), customer.getCid(), customer.isTemp())));
        // Type "1" (drawing) goes to the xtd URL; every other type goes to the image URL. A
        // missing URL setting yields an empty string.
        String url = preferences.getStringOrDefault("1".equals(resource.getType())
                ? PreferenceKeys.urlUploadXtd : PreferenceKeys.urlUploadImage, "");
        HttpHelper.postMultipart(url, form, new StringCallback() {
            @Override
            public void onString(String string) {
                JSONObject reply = XmlUtils.xmlToJson(string);
                JSONObject root = reply == null ? null : reply.optJSONObject("root");
                // A reply that is not XML, has no root, or carries any retcode other than "0" ends
                // the run as a failure, and later files are not tried.
                if (root == null || !"0".equals(root.optString("retcode"))) {
                    finish(false);
                    return;
                }
                // Matches by the same stored path that was resolved to build the uploaded file.
                store.markResourceUploaded(resource.getPath());
                int[] counts = store.getResourceCounts(room.room_id);
                // When the room's two file counts from the store are equal, the whole room is
                // marked synced.
                if (counts[0] == counts[1]) {
                    store.markRoomSynced(room);
                }
                Intent progress = new Intent("broadcast_onekeyupload");
                // Pre-decrement, so a start with uploadTotal 3 broadcasts 2, 1, then 0 over three
                // accepted files.
                progress.putExtra("needToUploadTotal", --remaining);
                progress.putExtra("sourceActivity", sourceActivity);
                BusinessHelper.sendProtectedBroadcast(NetWorkListenerService.this, progress);
                // Starts the next request from this callback rather than from a loop, so this
                // service has only one request in flight at a time.
                uploadNext();
            }

            @Override
            public void onError(Exception e) {
                finish(false);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Success stops silently. Either way stopSelf leads to onDestroy, which clears the static
     * flags.
     */
    private void finish(boolean success) {
        if (!success) {
            YfApplication.showToast(R.string.onekey_upload_fail);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        isConnected = false;
        isRunning = false;
        super.onDestroy();
    }
}
