/*
 * Shows an update prompt, downloads the new APK on a background thread and hands the file to the
 * package installer. onCreate picks the layout and force mode from the vdoc bundle in the
 * launching intent. The click handler onStartUpdate leads to startUpdate, which posts a
 * DownloadTask to a HandlerThread. The task sends each progress step as a permission-restricted
 * broadcast and also keeps it in lastStatus. ProgressReceiver turns these broadcasts into
 * showStatus calls that switch among the progress, error and install screens. The receiver is
 * dropped in onPause and registered again in onResume, where lastStatus is replayed.
 */
package com.renlalio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.common.utils.AppUtils;

import java.io.File;

public class AutoupdateActivity extends Activity {

    /**
     * Set only in onCreate. While it is true, back and onCancel show a toast instead of closing,
     * but onQuit, onError and onInstall still finish the screen.
     */
    private boolean forceUpdate = false;
    private ProgressReceiver updateReceiver = null;
    /**
     * Holds the latest status broadcast. It is written on the download thread and read on the main
     * thread in onResume, hence volatile.
     */
    private volatile Intent lastStatus = null;
    private volatile Looper looper = null;
    private volatile UpdateHandler handler = null;
    /**
     * Set from the file extra of the flag 1 broadcast, and joined to the external cache directory
     * path in onInstall. It stays empty until the download completes.
     */
    private String apkName = "";
    public static final int REQUEST_UPDATE = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for the whole life of this window, including the download.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int viewID;

        int layout_c0 = R.layout.activity_au_c0;
        int layout_c1 = R.layout.activity_au_c1;
        Bundle info = getIntent().getParcelableExtra("vdoc");
        // Without a vdoc bundle the c0 layout is used, and no description or force setting is
        // applied.
        if (info == null) {
            viewID = layout_c0;
        } else {
            // Only the class value "0" selects c0; any other value selects c1.
            if (info.getString("class").equals("0")) {
                viewID = layout_c0;
            } else {
                viewID = layout_c1;
            }
        }
        setContentView(viewID);
        Button okButton = (Button) findViewById(R.id.update_ok);
        Button cancelButton = (Button) findViewById(R.id.update_cancel);
        if (info != null) {
            TextView textView = (TextView)findViewById(R.id.labelDesc);
            textView.setText(info.getString("desc"));
            String forceLevel = info.getString("isforce");
            try {
                // parseInt runs first, so a missing or non-numeric isforce throws before the
                // isForce extra is read. In that case force mode stays off even if the extra is
                // true.
                int nForceLevel = Integer.parseInt(forceLevel);
                boolean forceExtra = getIntent().getBooleanExtra("isForce", false);
                // Either isforce equal to 3 or a true isForce extra turns force mode on. The
                // cancel button is then disabled, OK is relabelled as a forced upgrade, and a long
                // toast says the update is required.
                if (nForceLevel == 3 || forceExtra) {
                    forceUpdate = true;
                    cancelButton.setEnabled(false);
                    okButton.setText("强制升级");
                    Toast.makeText(this, "必须更新版本才能进入量尺宝", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!forceUpdate) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "必须更新版本才能进入量尺宝", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updateReceiver != null) {
            // Registers the receiver again after onPause dropped it; before any download starts
            // there is no receiver to register.
            updateReceiver.register(this);
            // a status sent while the screen was paused reached no receiver: the last one shows now
            if (lastStatus != null) {
                updateReceiver.onReceive(this, lastStatus);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateReceiver != null) {
            updateReceiver.unregister(this);
        }
    }

    /*
    根据下载进展情况自动切换界面
    */
    public void showStatus(String path, String err, int flag) {
        // The flag comes from the broadcast. Below 0 shows the error layout; above 0 records the
        // file and shows the install layout; 0 writes the progress text, passed in as err, into
        // labelDesc of whatever layout is showing.
        if (flag < 0) {
            setContentView(R.layout.activity_au_err);
        } else if (flag > 0) {
            apkName = path;
            setContentView(R.layout.activity_au_ins);
        } else {
            TextView textView = (TextView)findViewById(R.id.labelDesc);
            textView.setText(err);
        }
    }

    public void onStartUpdate(View view) {
        // On a non-Wi-Fi connection the download waits for a non-cancelable confirmation, and the
        // negative button leaves the prompt as it is.
        if (!CommonUtils.isWifiConnected(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您当前网络非WIFI环境，下载需要耗费5兆流量，确认下载更新？");
            builder.setCancelable(false);
            builder.setPositiveButton("确认",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startUpdate();
                        }
                    });
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to do.
                        }
                    });
            builder.show();
        } else {
            startUpdate();
        }
    }

    private void startUpdate() {
        // Switches to the download layout, which later broadcasts update through showStatus or
        // replace.
        setContentView(R.layout.activity_au_dl);
        int tPriority = Process.THREAD_PRIORITY_BACKGROUND;
        HandlerThread thread =
                new HandlerThread("AutoupdateActivity.UpdateHandler", tPriority);
        thread.start();
        looper = thread.getLooper();
        handler = new UpdateHandler(looper);
        handler.post(new DownloadTask(this));

        // start progress receiver
        updateReceiver = new ProgressReceiver();
        // Registered while the activity is resumed; from here on, onPause and onResume keep
        // unregistering and registering it.
        updateReceiver.register(this);
    }

    public void onCancel(View view) {
        if (!forceUpdate) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        } else {
            Toast.makeText(this, "必须更新版本才能进入量尺宝", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike onCancel, this handler and onError close the screen even in force mode.
     */
    public void onQuit(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    public void onError(View view) {
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    public void onInstall(View view) {
        // Rebuilds the full path from the external cache directory, the same root that
        // DownloadTask.getLocalRoot reports to the downloader.
        String installDir = getExternalCacheDir().getAbsolutePath();
        String fileName = CommonUtils.joinPath(installDir, apkName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File filePath = new File(fileName);
        // The installer is started only if the file exists, but the result is RESULT_OK either
        // way.
        if (filePath.exists()) {
            intent.setDataAndType(AppUtils.getFileUri(this, fileName),
                    "application/vnd.android.package-archive");
            // The URI comes from AppUtils.getFileUri, and the read grant lets the installer
            // activity open it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    /**
     * A Handler on the download thread's looper that adds nothing to Handler; it only serves to
     * post the DownloadTask.
     */
    private class UpdateHandler extends Handler {

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }

    /**
     * Runs on the HandlerThread, drives FileDownloader and turns its progress callbacks into
     * broadcasts.
     */
    private class DownloadTask implements FileDownloader.DownloadListener, Runnable {

        private AutoupdateActivity activity = null;

        public DownloadTask(AutoupdateActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            FileDownloader downloader = new FileDownloader(activity, this);
            // Reads the same vdoc extra that onCreate read, here as a Bundle, and takes its url
            // entry.
            Bundle info = activity.getIntent().getBundleExtra("vdoc");
            String url = info.getString("url");
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            try {
                downloader.download(url);
            } catch (Exception e) {
                // Any failure is reported as onProgress(message, -1, -1). A byteTotal below 0
                // makes the flag -1, so the error layout appears.
                onProgress(e.getMessage(), -1, -1);
            }
        }

        @Override
        public void onProgress(String filePath, long byteTotal, long byteSoFar) {
            String progress;
            Intent intent = new Intent("com.renlalio.AutoupdateActivity");
            intent.putExtra("file", filePath);
            // Gives a percentage with two decimals. For example, 512 of 2048 bytes gives 25.00%,
            // and the failure call's -1/-1 gives 100.00%.
            progress = String.format("%.2f%%", (float) byteSoFar / byteTotal * 100.0f);
            intent.putExtra("progress", progress);
            int flag = 0;
            // A flag of -1 means failure, 1 means byteSoFar has reached byteTotal (2048 of 2048),
            // and 0 means the download is still running.
            if (byteTotal < 0) {
                flag = -1;
            } else if (byteSoFar >= byteTotal) {
                flag = 1;
            }
            intent.putExtra("flag", flag);
            // Stored before sending, so onResume can replay the latest status if this broadcast
            // arrives while the receiver is unregistered.
            activity.lastStatus = intent;
            // Only receivers that hold the brand permission get this broadcast.
            activity.sendBroadcast(intent, AppConfig.getBrandPrivatePermission(activity));
            return ;
        }

        @Override
        public boolean shouldContinue() {
            // Always true, so the downloader is never told to stop from here.
            return true;
        }

        @Override
        public String getLocalRoot() {
            // Downloads go to the external cache directory, which onInstall reads back.
            return activity.getExternalCacheDir().getAbsolutePath();
        }

    }

    /**
     * It is registered with no scheduler handler, so onReceive runs on the main thread and
     * showStatus can change the layout directly.
     */
    class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String path = intent.getStringExtra("file");
            String prog = intent.getStringExtra("progress");
            // A missing flag counts as 0, a plain progress update.
            int flag = intent.getIntExtra("flag", 0);
            showStatus(path, prog, flag);
            return ;
        }

        public void register(Activity activity) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.renlalio.AutoupdateActivity");
            // Accepts only broadcasts from senders that hold the brand permission, the same
            // permission DownloadTask sends with.
            activity.registerReceiver(this, filter, AppConfig.getBrandPrivatePermission(activity), null);
        }

        public void unregister(Activity activity) {
            // Called from onPause, so the receiver must be registered at that point.
            activity.unregisterReceiver(this);
        }

    }

}
