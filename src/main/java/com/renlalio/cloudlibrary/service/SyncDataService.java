/*
 * Binding returns a SyncBinder whose calls form a confirmation chain. startMigrate stops at
 * onPhotosNotUploaded if any customer has pending files; continueDownload stops at onNoWifi
 * without Wi-Fi; continueWithoutWifi begins migration. Migration first fetches and stores the
 * customer list, then on a new thread downloads each customer's room list and files and merges
 * them. Every listener call goes through post, which drops it once unbinding has set the stopped
 * flag; the download loop and the downloader check the same flag.
 */
package com.renlalio.cloudlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.common.CommonUtils;
import com.renlalio.common.FileDownloader;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.AsyncHttpHelper;
import com.renlalio.common.async.JsonResponseHandler;
import com.renlalio.common.async.RequestParams;
import com.renlalio.common.utils.FileIoUtils;
import com.renlalio.common.utils.XmlUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Data migration, bound by DataMigrateHelper: brings the user's customers (the customer list) and
 * each one's rooms down from the server (its room list, key_url_async/&lt;user&gt;/&lt;cid&gt;/&lt;cid&gt;.list.xml,
 * and the files it names), merged into the local room lists. It first asks when photos are not yet
 * uploaded and when there is no Wi-Fi. The listener hears everything on the main thread.
 */
public class SyncDataService extends Service {

    public interface SyncListener {
        void onPhotosNotUploaded();

        void onFinish();

        /** progress in percent. */
        void onProgress(String title, int max, String detail);

        void onNoWifi();

        void onError(String errorMsg);
    }

    public class SyncBinder extends Binder {

        /**
         * Resets stopped so a later migration after an earlier unbind can run. The first customer
         * with pending files halts the chain until the caller calls continueDownload.
         */
        public void startMigrate(SyncListener listener) {
            SyncDataService.this.listener = listener;
            stopped = false;
            for (Customer customer : CustomerDao.getAllCustomers()) {
                if (new RoomListStore(customer.getCid(), false).hasPendingFiles()) {
                    post(() -> listener.onPhotosNotUploaded());
                    return;
                }
            }
            continueDownload();
        }

        public void continueDownload() {
            // With Wi-Fi, the no-Wi-Fi question is skipped and migration starts at once.
            if (CommonUtils.isWifiConnected(SyncDataService.this)) {
                continueWithoutWifi();
            } else {
                post(() -> listener.onNoWifi());
            }
        }

        /**
         * Reached after the user accepts mobile data, and also on the Wi-Fi path; it makes no
         * further checks.
         */
        public void continueWithoutWifi() {
            migrate();
        }

        public boolean isStopped() {
            return stopped;
        }
    }

    private final SyncBinder binder = new SyncBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SyncListener listener;
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Unbinding (finish, cancel, error) stops a migration still running. */
    @Override
    public boolean onUnbind(Intent intent) {
        // Once set, queued listener posts are dropped, and the customer loop and downloader stop
        // at their next check.
        stopped = true;
        // Returning false asks the system not to call onRebind on a later bind.
        return false;
    }

    private void post(Runnable runnable) {
        // The flag is tested when the message runs on the main thread, not when it is posted, so a
        // callback queued just before unbinding is also discarded.
        mainHandler.post(() -> {
            if (!stopped) {
                runnable.run();
            }
        });
    }

    /** The customer list as CustomerSync asks for it, then each customer's rooms on a worker thread. */
    private void migrate() {
        PreferenceStore preferences = PreferenceStore.getInstance();
        final String userName = preferences.getStringOrDefault(PreferenceKeys.userName, "");
        RequestParams params = new RequestParams();
        // This request encodes its query in GBK instead of the RequestParams default of UTF-8.
        params.setCharset("GBK");
        params.put("n", userName);
        params.put(AppConfig.isBrandYf(this) ? "auth_token" : "p", preferences.getStringOrDefault(PreferenceKeys.userToken, ""));
        params.put("fn", "cuslist");
        params.put("from", "yd");
        new AsyncHttpHelper().get(preferences.getStringOrDefault(PreferenceKeys.urlCustomer, ""), params, new JsonResponseHandler() {
            @Override
            public void onSuccess(String xml) {
                JSONObject reply = XmlUtils.xmlToJson(xml);
                JSONObject root = reply == null ? null : reply.optJSONObject("root");
                // Non-XML, no root, a nonzero retcode, or the customer store rejecting the data
                // all give the same server-data error.
                if (root == null || !"0".equals(root.optString("retcode"))
                        || !CustomerDao.syncCustomersFromJson(SyncDataService.this, root)) {
                    post(() -> listener.onError(getString(R.string.common_server_data_error)));
                } else {
                    // Room downloads run on a plain thread because the file downloads and reads
                    // block, while this callback runs on the main thread.
                    new Thread(() -> downloadCustomers(userName)).start();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                post(() -> listener.onError(getString(R.string.common_access_server_error)));
            }
        });
    }

    private void downloadCustomers(String userName) {
        try {
            List<Customer> customers = CustomerDao.getAllCustomers();
            // Checks stopped between customers to end the loop early. onFinish is still posted
            // afterwards, but post drops it when unbinding set the flag.
            for (int i = 0; i < customers.size() && !stopped; i++) {
                final Customer customer = customers.get(i);
                // Percent of customers begun, e.g. the third of four (i = 2) gives 2 * 100 / 4 =
                // 50. Since i < size, it stays below 100 inside the loop.
                final int percent = i * 100 / customers.size();
                post(() -> listener.onProgress(getString(R.string.migrate_progress_title), percent, customer.getCname()));
                downloadRooms(userName, customer.getCid());
            }
            post(() -> listener.onFinish());
        } catch (Exception e) {
            post(() -> listener.onError(getString(R.string.migrate_download_fail)));
        }
    }

    /** The server's room list and its files into the customer's folder, then merged into the local list. */
    private void downloadRooms(String userName, String cid) throws Exception {
        // Migration always uses the permanent folder (temp false), both here and for the store
        // that merges.
        String directory = StoragePaths.getCustomerDirectory(cid, false);
        String base = PreferenceStore.getInstance().getStringOrDefault(PreferenceKeys.urlAsync, "") + "/" + userName + "/" + cid;
        // Saves the server list as <cid>.list.xml in the customer folder and reads it back from
        // there. The local <cid>.roomlist.xml stays as it was until mergeRoomList.
        download(base + "/" + cid + ".list.xml", directory);
        String list = FileIoUtils.readTextFile(directory + File.separator + cid + ".list.xml");
        for (RoomBean room : RoomListStore.parseHouse(cid, list).roomList) {
            for (RoomResourceBean resource : room.resource) {
                if (!resource.isDelete()) {
                    // Each file's URL is base/room_id/path, and it lands in a subfolder named
                    // after its room; deleted entries are not fetched.
                    download(base + "/" + room.room_id + "/" + resource.getPath(), directory + File.separator + room.room_id);
                }
            }
        }
        new RoomListStore(cid, false).mergeRoomList();
    }

    private void download(String url, final String directory) throws Exception {
        // Created first so the room subfolders exist before the downloader writes into
        // getLocalRoot.
        new File(directory).mkdirs();
        new FileDownloader(this, new FileDownloader.DownloadListener() {
            @Override
            public String getLocalRoot() {
                return directory;
            }

            @Override
            public void onProgress(String file, long total, long progress) {
            }

            @Override
            public boolean shouldContinue() {
                // Lets the downloader see an unbind through the stopped flag.
                return !stopped;
            }
        }).download(url);
    }
}
