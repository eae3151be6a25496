/*
 * Runs one background thread that reads the version XML. It stops early if the installed app is
 * already current or a valid apk for that version is already on disk; otherwise it downloads the
 * apk into the app's external "apk" folder. The progress map is loaded from and merged back into a
 * JSON settings file, so a later start can resume. A stop request cancels a running download or,
 * if none exists yet, ends the service; the stopped flag covers the gap before the downloader is
 * created.
 */
package com.renlalio.cloudlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.renlalio.cloudlibrary.businessutil.AppUpdateHelper;
import com.renlalio.cloudlibrary.dao.SettingsStore;
import com.renlalio.common.AppConfigUtil;
import com.renlalio.common.utils.DownloadManager;

import java.io.File;
import java.util.Map;

/**
 * Downloads the apk of a newer version in the background: reads the version XML at extra "url",
 * keeps an apk already downloaded (AppUpdateHelper.isApkValid), resumes a partial one, and pauses
 * on extra "isStop". The download's progress is kept in the JSON settings file apk.json.
 */
public class DownloadAppService extends Service {
    private static final String PROGRESS_JSON = "apk.json";

    private volatile DownloadManager downloader;
    /** The thread that fetches the version and downloads; stopped says "isStop" came meanwhile. */
    private Thread worker;
    private volatile boolean stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A stop request never starts a worker. If no downloader exists yet, the flag makes a
        // worker still in its checks return before creating one.
        if (intent.getBooleanExtra("isStop", false)) {
            stopped = true;
            if (downloader != null)
                downloader.cancel();
            else
                stopSelf();
        } else if (worker == null || !worker.isAlive()) {
            // Reset only when a new worker starts, so a stop aimed at an earlier run does not
            // block this one.
            stopped = false;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent.getStringExtra("url"));
                }
            });
            worker.start();
        }
        return START_NOT_STICKY;
    }

    private void download(String versionUrl) {
        Bundle current = AppConfigUtil.loadCurrentBundle(this, versionUrl);
        if (current == null || AppConfigUtil.isVersionAtLeast(this, current.getString("name"))) {
            stopSelf();
            return;
        }
        String version = current.getString("name");
        String apkUrl = current.getString("url");
        String apkPath = new File(getExternalFilesDir("apk"), apkUrl.substring(apkUrl.lastIndexOf('/') + 1)).getPath();
        Map<String, String> progress = SettingsStore.loadSettingsFile(PROGRESS_JSON);
        if (AppUpdateHelper.isApkValid(this, progress, apkPath, version)) {
            stopSelf();
            return;
        }
        // Put into the progress map that the downloader receives and later hands back for merging,
        // which ties the saved state to this version.
        progress.put(AppUpdateHelper.VERSION_NAME_KEY, version);
        // Checked just before creating the downloader, because a stop that arrived during the
        // version lookup found no downloader to cancel and already called stopSelf.
        if (stopped) {
            return;
        }
        downloader = new DownloadManager(apkUrl, apkPath, progress);
        downloader.startSingle(new DownloadManager.Listener() {
            @Override
            public void onFinish(Map<String, String> progress) {
                // Persists the progress map the downloader hands back. It then clears the field so
                // a later stop request just stops the service.
                SettingsStore.mergeSettingsFile(progress, PROGRESS_JSON);
                downloader = null;
                stopSelf();
            }
        });
    }
}
