/*
 * Packs a customer's room data into a zip and sends it to QQ. Before Android P it uses the Tencent
 * SDK's sendToMyComputer; on P and later it uses a share intent aimed at the QQ package. shareByQq
 * checks connectivity and asks for confirmation off Wi-Fi. startSendTask then runs ZipSendTask,
 * which builds the zip on a background thread behind a waiting dialog and shares the file or
 * reports the result on the UI thread. A cancel of the waiting dialog is recorded in the task's
 * log buffer, which the result step reads.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.baidu.mobstat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.renlalio.common.CommonUtils;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.common.utils.StringUtils;
import com.renlalio.common.utils.ZipUtils;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendToComputerHelper {

    public static void shareByQq(final Context context, final Handler handler, final Customer customer){
        StatService.onEvent(context, "3_sendtopc", customer.getCid(), 1);
        // Wi-Fi sends at once; any other connection asks for confirmation first; no connection
        // only shows a toast.
        if (CommonUtils.isWifiConnected(context)) {
            startSendTask(context, handler, customer);

        } else if (NetworkUtils.isNetworkConnected(context)) {
            new AlertDialog.Builder(context).
                    setTitle(context.getString(R.string.common_tip_message))
                    .setMessage(context.getString(R.string.common_not_wifi_tip))
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(context.getString(R.string.common_comfirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSendTask(context, handler, customer);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        } else {
            Toast.makeText(context,context.getString(R.string.common_no_network),Toast.LENGTH_SHORT).show();
        }
    }

    private static void startSendTask(Context context, Handler handler, Customer customer){
        // Below Android P, QQ counts as installed only if its data directory exists. From P on,
        // this check is skipped and the share intent is left to fail if QQ is missing.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
            boolean appInstalled = StringUtils.isAppDataDirExists("com.tencent.mobileqq");

            if (!appInstalled) {
                Toast.makeText(context, context.getString(R.string.common_no_qq_tip), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A new task is created on each call because an AsyncTask instance can run only once.
        new ZipSendTask(context,customer).execute();
    }


    private static class ZipSendTask extends AsyncTask<String, Void, String>{
        private Context context;
        private Customer customer;
        private WatingDialog dialog;
        /**
         * Shared with zipRoomsDirectory, which receives it as its log, and also gets "cancel" when
         * the waiting dialog is cancelled.
         */
        private StringBuilder log = new StringBuilder();
        private Tencent tencent;

        public ZipSendTask(Context context, Customer customer){
            this.context = context;
            this.customer = customer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before the work starts, and released at the end of
            // showResult.
            tencent = Tencent.createInstance(AppConfig.getQqAppKey(context), context);
            dialog = new WatingDialog(context);
            dialog.setTipText(context.getString(R.string.common_try_best_to_prepare));
            dialog.show();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    log.append("cancel");
                }
            });
        }

        protected String buildZip(String... strings){
            // Named from the customer's name and phone; for example, name "A" and phone "123" give
            // A-123.zip inside the customer's own directory.
            String zipName = customer.getCname() + "-" + customer.getCtel()+ ".zip";
            String zipPath = StoragePaths.getCustomerDirectory(customer.getCid(), customer.isTemp()) + File.separator + zipName;

            RoomListStore store = new RoomListStore(customer.getCid(), customer.isTemp());
            String savePath = StoragePaths.getCustomerDirectory(customer.getCid(), customer.isTemp());
            List<RoomBean> rooms = store.listRooms();

            try {
                // The filter matches paths ending in .zip, .thumb or .xml; zipRoomsDirectory
                // decides how matching paths are treated.
                HouseExportUtil.zipRoomsDirectory(rooms, savePath, log, zipPath, new ZipUtils.EntryFilter() {
                    @Override
                    public boolean accept(String filePath) {
                        return filePath.endsWith(".zip") || filePath.endsWith(".thumb") || filePath.endsWith(".xml");
                    }
                });
                // Returns the path on success and null on IOException, and showResult then shows
                // the send-failed toast for null.
                return zipPath;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void showResult(String zipPath) {
            // showResult is called from onPostExecute, so this line runs the base onPostExecute.
            super.onPostExecute(zipPath);
            try {
                dialog.dismiss();
                // The result is skipped only when the log text starts with "cancel", that is, when
                // the dialog was cancelled before anything else was logged.
                if (log.indexOf("cancel") != 0) {
                    if (zipPath != null) {
                        File zipFile = new File(zipPath);
                        if (zipFile.exists()) {
                            // From Android P the file goes out through a content-URI share intent;
                            // older versions use the Tencent SDK call.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                // A freshly built VM policy has no checks, so this replaces any
                                // StrictMode VM policy set before.
                                StrictMode.setVmPolicy(builder.build());
                                // The task's context must be an Activity, or this cast throws and
                                // the catch below swallows it.
                                shareFile((Activity) context,zipFile);
                            }else {
                                List<String> imageUrls = new ArrayList<>();
                                imageUrls.add(zipPath);
                                Bundle params = new Bundle();
                                params.putString("app_name", context.getString(R.string.common_data_from_lcb));
                                params.putString("title", context.getString(R.string.common_send_to_my_computer));
                                params.putInt("req_type", 5);
                                params.putString("description", context.getString(R.string.common_qqfav_dataline_description));
                                // The cast holds because imageUrls was created as an ArrayList.
                                params.putStringArrayList("file_data", (ArrayList<String>) imageUrls);
                                tencent.sendToMyComputer((Activity) context, params, new IUiListener() {
                                    @Override
                                    public void onCancel() {
                                        System.out.println("qq for cancel");
                                    }

                                    @Override
                                    public void onComplete(Object o) {
                                        System.out.println(o.toString());
                                    }

                                    @Override
                                    public void onError(UiError e) {
                                        String toast = e.toString();
                                        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.common_zip_not_found), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.common_send_fail), Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs on every path that reaches it, including a cancelled task, so the SDK
                // instance is released whatever the outcome.
                tencent.releaseResource();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void shareFile(final Context context, final File file){
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            //临时添加权限
            context.grantUriPermission("com.tencent.mobileqq",uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");//分享类型
            intent.putExtra(Intent.EXTRA_STREAM,uri);
            // Restricting the intent to QQ means startActivity throws when QQ is missing, and the
            // exception is caught in showResult.
            intent.setPackage("com.tencent.mobileqq");
            context.startActivity(intent);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs on the background thread; its return value goes to onPostExecute on the UI
            // thread.
            return buildZip(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }
    }
}
