/*
 * Builds the discovery tab. It is a list of feature rows whose visibility follows AppConfig flags,
 * and each row opens its own activity when tapped. The magazine row also holds an install control.
 * A tap on it starts a DownloadManager for downloadUrl, and the listener moves the progress bar
 * and merges download state into SettingsStore. On success, unzipMagazine extracts the archive on
 * an AsyncTask and turns the control into a next arrow. The downloader field is shared by the
 * install click, updateDownloadState, onReset and onFinish. The location-gated row goes through
 * LocationPermissions, which calls back into the permission methods at the end of this class.
 */
package com.renlalio.cloudlibrary.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.cloudlibrary.customview.RoundProgressBar;
import com.renlalio.cloudlibrary.dao.SettingsStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.utils.DownloadManager;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.LocationUtils;
import com.renlalio.common.utils.ZipUtils;

import java.io.IOException;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Permission handling is driven by LocationPermissions. onHxckClick and onRequestPermissionsResult
 * call into it, and it calls openMeasureReference and the three annotated handlers below directly.
 */
@RuntimePermissions
public class DiscoveryFragment extends CallbackFragment {
    private RelativeLayout hxckLayout;
    private RelativeLayout gtbLayout;
    private RelativeLayout magazineLayout;
    private RelativeLayout myWorksLayout;
    private RelativeLayout teachingVideoLayout;
    private RelativeLayout sjalLayout;
    private RelativeLayout jybLayout;
    private RelativeLayout ytLayout;

    /**
     * Read once from a string resource when the fragment is constructed. It is also the input
     * StoragePaths uses to derive the local archive path.
     */
    private final String downloadUrl = YfApplication.getResString(R.string.url_magazine);

    private TextView installText;
    private RoundProgressBar progressBar;
    private DownloadManager downloader;
    private Dialog dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery, container, false);
        hxckLayout = view.findViewById(R.id.rl_hxck);
        gtbLayout = view.findViewById(R.id.rl_gtb);
        magazineLayout = view.findViewById(R.id.rl_lc_magazine);
        myWorksLayout = view.findViewById(R.id.rl_my_works);
        teachingVideoLayout = view.findViewById(R.id.rl_teaching_video);
        sjalLayout = view.findViewById(R.id.rl_sjal);
        jybLayout = view.findViewById(R.id.rl_jyb);
        ytLayout = view.findViewById(R.id.rl_yt);
        // Both lookups search inside magazineLayout, so these are the magazine row's own children.
        // The code keeps only one of the two visible at a time.
        installText = magazineLayout.findViewById(R.id.tv_install);
        progressBar = magazineLayout.findViewById(R.id.roundProgressBar);

        return view;
    }

    @Override
    protected void initData() {
        super.initData();

        // Each check hides or shows the row's parent view rather than the row, so the whole
        // containing view disappears. The first three checks pass the application instance and the
        // later ones pass the activity.
        if (AppConfig.isNearCustomerEnabled(YfApplication.getInstance())) {
            ((View) hxckLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) hxckLayout.getParent()).setVisibility(View.GONE);
        }
        if (AppConfig.isGouTongBaoEnabled(YfApplication.getInstance())) {
            ((View) gtbLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) gtbLayout.getParent()).setVisibility(View.GONE);
        }
        if (AppConfig.isMeasureMagazineEnabled(YfApplication.getInstance())) {
            ((View) magazineLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) magazineLayout.getParent()).setVisibility(View.GONE);
        }
        if (AppConfig.isMyWorksEnabled(getActivity())) {
            ((View) myWorksLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) myWorksLayout.getParent()).setVisibility(View.GONE);
        }
        if (AppConfig.isTeachingVideoEnabled(getActivity())) {
            ((View) teachingVideoLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) teachingVideoLayout.getParent()).setVisibility(View.GONE);
        }


        if (AppConfig.isYuntaiMeasureEnabled(getActivity())) {
            ((View) ytLayout.getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View) ytLayout.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        hxckLayout.setOnClickListener(v -> onHxckClick(v));
        gtbLayout.setOnClickListener(v -> onGtbClick(v));
        magazineLayout.setOnClickListener(v -> onMagazineClick(v));
        myWorksLayout.setOnClickListener(v -> onMyWorksClick(v));
        teachingVideoLayout.setOnClickListener(v -> onTeachingVideoClick(v));
        ytLayout.setOnClickListener(v -> onYunTaiClick(v));

        // Runs after the listeners are set so the magazine control matches the current state: a
        // live downloader shows its progress, otherwise the stored completion flag decides between
        // arrow and install button.
        updateDownloadState();
    }

    private void onHxckClick(View view) {
        // If both location permissions are already held, LocationPermissions calls
        // openMeasureReference at once; otherwise it shows a rationale or asks the system first.
        LocationPermissions.requestLocationPermission(this);
    }

    private void onGtbClick(View view) {
        // Records a statistics event with a count of 1 before the screen opens.
        StatService.onEvent(getActivity(), "4_lgtb", "", 1);
        startActivityByClassName("com.renlalio.cloudlibrary.activity.GoutongbaoActivity");
    }

    private void onMagazineClick(View view) {
        // The magazine screen opens only once SettingsStore reports a finished download. Request
        // code 1 lets onActivityResult react to result code 3; otherwise only a toast is shown.
        if (SettingsStore.isDownloadComplete(YfApplication.getInstance())) {
            startActivityForResultByClassName(
                    "com.renlalio.cloudlibrary.activity.MagazineActivity", 1);
        } else {
            showToastResId(R.string.common_no_magazine);
        }
    }

    private void onMyWorksClick(View view) {
        startActivityByClassName("com.renlalio.cloudlibrary.activity.MyWorksActivity");
    }

    private void onTeachingVideoClick(View view) {
        startActivityByClassName("com.renlalio.cloudlibrary.activity.VideoTeachingActivity");
    }

    private void onYunTaiClick(View view) {
        startActivityByClassName("com.renlalio.cloudlibrary.activity.YunTaiActivity");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 3 from the magazine screen: offer the install button again
        if (requestCode == 1 && resultCode == 3) {
            // showInstallButton sets a fresh click listener, so the next tap on the control starts
            // a new download.
            showInstallButton();
        }
    }

    private void updateDownloadState() {
        // downloader is non-null only from the install tap until onFinish. While it is still
        // incomplete, the progress bar replaces the install text and shows the downloader's
        // current progress.
        if (downloader != null && !downloader.isComplete()) {
            installText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            int progress = downloader.getProgress();
            progressBar.setProgress(progress);
        } else {
            boolean result = SettingsStore.isDownloadComplete(YfApplication.getInstance());
            if (result) {
                // With empty text, no clickability and an arrow background, the tap falls through
                // to the row listener, which opens the magazine.
                installText.setText("");
                installText.setClickable(false);
                installText.setBackgroundResource(R.drawable.next_arrow);
            } else {
                showInstallButton();
            }
        }
    }

    /**
     * Each call replaces the control's click listener. Each tap builds a new DownloadManager and
     * overwrites the downloader field.
     */
    private void showInstallButton() {
        installText.setText(R.string.xml_install);
        installText.setBackgroundResource(R.drawable.shape_radius_rectangle_3_install);
        installText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        installText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toPath is derived from downloadUrl and captured by onSuccess as the archive to
                // unzip.
                String toPath = StoragePaths.getMagazineFilePath(downloadUrl, YfApplication.getInstance());
                // Settings are loaded once per tap and passed to the downloader. getCancelReason
                // below checks the same snapshot, which is not refreshed later.
                Map<String, String> settings = SettingsStore.loadSettings(YfApplication.getInstance());
                downloader = new DownloadManager(downloadUrl, toPath, settings);
                downloader.startThreaded(new DownloadManager.Listener() {

                    @Override
                    public void onResume(long size) {
                        installText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        // The resumed size is cast to int and used directly as the progress value.
                        progressBar.setProgress((int) size);
                    }

                    @Override
                    public void onProgress(Map<String, String> setting) {
                        // Long.parseLong throws NumberFormatException on null as well as on bad
                        // text. So a missing or non-numeric "progress" entry leaves 0, while "42"
                        // gives 42.
                        long progress = 0;
                        try {
                            progress = Long.parseLong(setting.get("progress"));
                        } catch (NumberFormatException ignored) {

                        }
                        progressBar.setProgress((int) (progress));
                    }

                    @Override
                    public void onCancel(String cancelReason) {
                        showToast(cancelReason);
                    }

                    @Override
                    public void onError(String errorMsg, Map<String, String> setting) {
                        // On error the install text comes back so the user can retry, and the
                        // downloader's state is merged into the stored settings.
                        showToast(errorMsg);
                        installText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        SettingsStore.mergeSettings(setting, YfApplication.getInstance());
                    }

                    @Override
                    public void onPaused(Map<String, String> setting) {
                        // Paused state is persisted so a later tap hands it back to a new
                        // DownloadManager through loadSettings.
                        SettingsStore.mergeSettings(setting, YfApplication.getInstance());
                    }

                    @Override
                    public void onSuccess(Map<String, String> setting) {
                        // Progress is pinned at 100 and the final state is stored before
                        // extraction begins. The arrow appears only after onUnzipResult reports
                        // success.
                        progressBar.setProgress(100);
                        SettingsStore.mergeSettings(setting, YfApplication.getInstance());
                        unzipMagazine(toPath);
                    }

                    @Override
                    public void onFinish(Map<String, String> setting) {
                        super.onFinish(setting);
                        // Clearing the field sends updateDownloadState back to the stored flag and
                        // leaves onReset nothing to cancel.
                        downloader = null;
                    }

                    @Override
                    public String getCancelReason() {
                        // Gives "has downloaded" as the cancel reason when the settings snapshot
                        // taken at tap time passes hasMatchingSizes, and null otherwise.
                        if (settings != null && SettingsStore.hasMatchingSizes(settings)) {
                            return "has downloaded";
                        }
                        return null;
                    }
                });
            }
        });
    }

    @Override
    public void onReset() {
        // Cancels a running download; the check guards the period before any tap or after
        // onFinish.
        if (downloader != null) {
            downloader.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog field is set only by showGpsDialog, so this dismisses a GPS prompt still on
        // screen when the fragment is destroyed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Extraction runs through AsyncTask, so the file work happens off the main thread and the view
     * updates in onUnzipResult happen back on it.
     */
    private void unzipMagazine(final String path) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return unzip(params);
            }

            @Override
            protected void onPostExecute(Boolean isSucceed) {
                onUnzipResult(isSucceed);
            }

            protected Boolean unzip(Void... params) {
                // Any IOException during extraction marks failure. The downloaded archive is
                // deleted only after a successful unzip, so a failed one stays at path.
                boolean isSuccess = true;
                try {
                    ZipUtils.unzip(path, StoragePaths.getMagazineDirectory(YfApplication.getInstance()));
                } catch (IOException e) {
                    isSuccess = false;
                    e.printStackTrace();
                }

                if (isSuccess) {
                    FileUtils.deleteRecursive(path);
                }
                return isSuccess;
            }

            protected void onUnzipResult(Boolean isSuccess) {
                super.onPostExecute(isSuccess);
                progressBar.setVisibility(View.GONE);
                installText.setVisibility(View.VISIBLE);
                // On failure the magazine JSON path is deleted and the install button returns for
                // a retry. On success the control gets the same arrow state that
                // updateDownloadState sets.
                if (!isSuccess) {
                    showToastResId(R.string.common_unzip_fail);
                    FileUtils.deleteRecursive(StoragePaths.getMagazineJsonPath(YfApplication.getInstance()));
                    showInstallButton();
                } else {
                    installText.setText("");
                    installText.setBackgroundResource(R.drawable.next_arrow);
                    installText.setClickable(false);
                }
            }
        }.execute();
    }

    /**
     * Reached through LocationPermissions once the permissions are held. If location services are
     * off it shows the GPS dialog instead; otherwise it opens the activity with extra "type" set
     * to 1.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void openMeasureReference() {
        if (!LocationUtils.isLocationEnabled(YfApplication.getInstance())) {
            showGpsDialog();
        } else {
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            startActivityByClassName("com.renlalio.cloudlibrary.activity.MeasurereferenceActivity", intent);
        }
    }

    private void showGpsDialog() {
        // Kept in a field so onDestroy can dismiss it. setCancelable(false) stops back or outside
        // taps from closing it, so only the two buttons end it.
        dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(R.string.common_go_open, (dialogInterface, i) -> {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Starts the system location settings screen from the top activity held by
                    // ActivityStack rather than from this fragment.
                    ActivityStack.getInstance().getTopActivity().startActivity(intent);
                })
                .setNegativeButton(R.string.common_reject, (dialogInterface, i) -> {
                    YfApplication.showToast(R.string.common_reject_gps_tip);
                })
                .setCancelable(false)
                .setMessage(R.string.common_map_need_gps)
                .setOnCancelListener(DialogInterface::dismiss)
                .show();
    }

    /**
     * Called by LocationPermissions when the user refuses but can still be asked again, and by the
     * rationale callback's cancel.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationDenied() {
        showToastResId(R.string.permission_gps_denied);
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationRationale(PermissionRequest request) {
        // The request's proceed re-issues the system permission request and its cancel reports a
        // denial.
        showPermissionRationale(R.string.permission_gps_rationale, request);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationNeverAskAgain() {
        // Called when a refusal comes with shouldShowRequestPermissionRationale false, meaning the
        // system will not show the prompt again.
        showToastResId(R.string.permission_gps_neveraskagain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded, and LocationPermissions acts only on its own request code.
        LocationPermissions.handlePermissionResult(this, requestCode, grantResults);
    }
}
