/*
 * Runs a data migration through the bound SyncDataService and drives the activity's progress
 * dialog and prompts from the service's callbacks. startMigrate binds only when migration is
 * enabled and a network is connected. The binder that arrives in onServiceConnected starts the
 * migration with a listener that updates progress and asks the user what to do when photos are not
 * uploaded or Wi-Fi is missing. boundService holds the binder from connection until a cancel or a
 * disconnect.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.NetworkUtils;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.YfProgressDialog;
import com.renlalio.cloudlibrary.service.SyncDataService;

public class DataMigrateHelper {
    private BaseActivity activity;
    private YfProgressDialog progressDialog;

    /**
     * Set in onServiceConnected and cleared on disconnect or cancel; onProgress checks it before
     * drawing.
     */
    private SyncDataService.SyncBinder boundService;

    public DataMigrateHelper(BaseActivity activity){
        this.activity = activity;
        this.progressDialog = new YfProgressDialog(activity);
    }

    public void startMigrate() {
        // This event, with an empty label, is sent on every attempt; a second one with the user
        // name is sent only when binding goes ahead.
        StatService.onEvent(activity, "dataAsync", "", 1);
        if(YfApplication.migrateDisabled) {
            activity.showToast(R.string.DataCenterActivity_cannot_use_migrate_data);
        }else{
            Intent serviceIntent = new Intent(activity,SyncDataService.class);
            if(NetworkUtils.isNetworkConnected(activity)){
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later on
                // the main thread, not during this call.
                activity.bindService(serviceIntent,connection, Context.BIND_AUTO_CREATE);

                String userName = PreferenceStore.getInstance().getStringFallback("userName","...");
                StatService.onEvent(activity,"dataAsync",userName,1);
            }else{
                activity.showToast(R.string.DataCenterActivity_no_network);
            }

        }
    }

    /**
     * Every way out of the migration dismisses the progress and unbinds this same connection
     * object: finish, error, cancel, the "yes" button in the photo prompt, and the no-Wi-Fi cancel.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            boundService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service must return a SyncBinder from onBind, or this cast throws.
            boundService = (SyncDataService.SyncBinder)iBinder;

            // Shows the dialog at zero progress before the migration begins.
            progressDialog.updateProgress(activity.getString(R.string.DataCenterActivity_start_migrate_data),0.0, "");
            boundService.startMigrate(new SyncDataService.SyncListener() {
                @Override
                public void onPhotosNotUploaded() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.common_tip));
                    builder.setMessage(activity.getString(R.string.DataCenterActivity_has_photo_not_upload));
                    builder.setPositiveButton(activity.getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismissProgress();
                            unbindService();

                            //返回主界面
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing home screen and
                            // finishes the activities above it.
                            activity.startActivityByClassName("com.renlalio.cloudlibrary.activity.HomepageActivity",intent);
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.DataCenterActivity_still_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This leaves the progress dialog and binding in place, because the
                            // migration goes on.
                            boundService.continueDownload();
                        }
                    });
                    builder.create().show();
                }

                @Override
                public void onFinish() {
                    dismissProgress();
                    unbindService();
                }

                @Override
                public void onProgress(String title, int max, String detail) {
                    // Drops updates after a cancel, when boundService is null, or once the service
                    // reports that it has stopped.
                    if(boundService!= null && !boundService.isStopped()){
                        progressDialog.updateProgress(title, max, detail);
                    }

                }

                @Override
                public void onNoWifi() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.common_tip));
                    builder.setMessage(activity.getString(R.string.DataCenterActivity_no_wifi));
                    // Not cancelable, so the user must choose one of the two buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(activity.getString(R.string.DataCenterActivity_still_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boundService.continueWithoutWifi();
                        }
                    });
                    builder.setNegativeButton(activity.getString(R.string.common_cancel_download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismissProgress();
                            unbindService();
                        }
                    });
                    builder.show();

                }

                @Override
                public void onError(String errorMsg) {
                    dismissProgress();
                    // The error text is shown before the service is unbound.
                    activity.showMessage(errorMsg);
                    unbindService();

                }
            });
            progressDialog.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the binder first makes any later onProgress call a no-op.
                    boundService = null;
                    dismissProgress();
                    unbindService();
                }
            });
        }
    };

    /**
     * The isShowing check lets several exit paths call this without harm.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void unbindService() {
        try {
            // Unbinding a connection that is no longer bound throws IllegalArgumentException. The
            // catch absorbs that when two exit paths both unbind, such as a cancel followed by
            // onError.
            activity.unbindService(connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
