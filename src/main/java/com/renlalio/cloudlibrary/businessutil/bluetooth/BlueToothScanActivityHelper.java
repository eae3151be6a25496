/*
 * Scans for Bluetooth LE measuring devices, lists them in a dialog and hands the chosen one to the
 * listener. startScan moves the work onto a single-thread executor, where doStartScan checks the
 * adapter, location and Bluetooth state, clears the shared device list and starts an unfiltered
 * low-latency scan. In intelligent mode a task picks a device 4 s later without asking unless
 * several are found; in manual mode the dialog opens at once and the progress bar is hidden after
 * 10 s. Dialog and list work is posted to the main thread through mainHandler. cleanUpScan stops
 * the scan and cancels pending tasks, and the executor is rebuilt on demand after stopScan or the
 * timeout shuts it down.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.BusinessHelper;
import com.renlalio.cloudlibrary.drawing.DrawingUtil;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LocationUtils;
import com.renlalio.cloudlibrary.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 该界面用来展示设备列表
 */
public class BlueToothScanActivityHelper implements BlueToothScanner {

    /**
     * Fetched again on every doStartScan and null before the first one; ensureBluetoothEnabled and
     * isBluetoothEnabled dereference it, so they need a scan to have started first.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BlueToothScanActivityHelper.OnDeviceSelectListener listener;
    private DeviceAdapter adapter;
    /**
     * Weak references, so the helper does not keep a dialog or its activity alive. scanDialog is
     * replaced on every showDeviceDialog and cleared after an item click.
     */
    private WeakReference<Dialog> scanDialog;
    private WeakReference<Dialog> gpsDialog;

    /**
     * Handler on the main looper; every dialog and list change is posted here because the scan
     * logic runs on the executor thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, created lazily by runOnExecutor and set to null by shutdownExecutor.
     * Tasks run one at a time in the order they were submitted.
     */
    private ExecutorService executor;
    /**
     * True from scanner.startScan until cleanUpScan, so stopping the scan and cancelling its tasks
     * happens at most once per scan.
     */
    private boolean scanning;
    /**
     * Kept for the retry in doStartScan and the Bluetooth enable request, and reused by
     * pickScannedDevice when it rescans.
     */
    private int requestCode;

    /**
     * Runs on the main thread 10 s after a manual scan starts, then moves the shutdown work onto
     * the executor.
     */
    private void submitScanTimeout() {
        runOnExecutor(this::endManualScan);
    }

    /**
     * Hides the progress bar on the main thread, then stops the scan and shuts the executor down
     * from within its own worker.
     */
    private void endManualScan() {
        mainHandler.post(this::hideScanProgress);
        shutdownExecutor();
    }

    /**
     * Does nothing once the dialog is gone or has no window.
     */
    private void hideScanProgress() {
        if (scanDialog != null) {
            Dialog dialog = scanDialog.get();
            if (dialog != null && dialog.getWindow() != null) {
                // 隐藏进度条
                ProgressBar scanProgress = (ProgressBar) dialog.getWindow().getDecorView().findViewById(R.id.scan_progress);
                scanProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs on the executor 4 s after an intelligent scan starts. The scan is stopped first, so the
     * list no longer changes while it is read.
     */
    private void pickScannedDevice() {
        cleanUpScan();
        if (adapter.getCount() == 0) {
            try {
                // The pause runs on the executor thread, so the UI is not blocked.
                Thread.sleep(2500);
            } catch (InterruptedException e) {
            }
            // Empty list: a new intelligent scan is queued. This repeats, about 4 s of scanning
            // plus 2.5 s of waiting per round, until a device is found.
            startScan(true, requestCode);
        } else {
            // The saved device (KEY_SAVE_DEVICE, still set when the app died connected) is tried
            // first, then the last one (KEY_SAVE_LINK). Each is compared by the part before its
            // last "/", e.g. "AA:BB:CC:DD:EE:FF/X" gives "AA:BB:CC:DD:EE:FF"; a value without "/"
            // is compared whole.
            for (String key : new String[]{"KEY_SAVE_DEVICE", "KEY_SAVE_LINK"}) {
                // A missing key reads as "", and the TextUtils check below then skips that key.
                String deviceLink = PreferenceStore.getInstance().getStringOrDefault(key, "");
                if (deviceLink != null && !"".equals(deviceLink) && deviceLink.contains("/")) {
                    deviceLink = deviceLink.substring(0, deviceLink.lastIndexOf("/"));
                }
                if (!TextUtils.isEmpty(deviceLink)) {
                    for (int i = 0; i < adapter.getCount(); ++i) {
                        DeviceInfo device = (DeviceInfo) adapter.getItem(i);
                        if (device.getAddress().equals(deviceLink)) {
                            listener.onDeviceSelect(device);
                            return;
                        }
                    }
                }
            }
            // A single device with no saved match is selected without showing the list.
            if (adapter.getCount() == 1) {
                DeviceInfo device = (DeviceInfo) adapter.getItem(0);
                listener.onDeviceSelect(device);
            } else {
                // Several devices: the dialog is posted first, then the hide, so the progress bar
                // is hidden in the new dialog because the handler runs posts in order.
                showDeviceList();
                mainHandler.post(this::hideScanProgress);
            }
        }
    }

    /**
     * Called on the main thread by pickDeviceTask and moves the pick onto the executor.
     */
    private void submitPickScannedDevice() {
        runOnExecutor(this::pickScannedDevice);
    }

    /**
     * Kept as a single instance because removeCallbacks in cleanUpScan matches the exact Runnable;
     * a new method reference would not be cancelled.
     */
    private Runnable stopScanTask = this::submitScanTimeout;

    /**
     * The scan runs without filters, so every advertising device arrives here. Only names accepted
     * by isIldm30, isIldm50Series or isMileseeyD8 are listed, and addDevice drops repeated
     * addresses.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice scannedDevice = result.getDevice();
            String deviceName = scannedDevice.getName();
            if (DrawingUtil.isIldm30((deviceName))
                    || DrawingUtil.isIldm50Series((deviceName))
                    || DrawingUtil.isMileseeyD8(deviceName)) {
                DeviceInfo device = new DeviceInfo();
                device.setConnected(false);
                device.setAddress(scannedDevice.getAddress());
                // The advertised name is stored as the model, which the list shows as the row
                // title.
                device.setModel(scannedDevice.getName());
                // The first entry for an address stays; notifyDataSetChanged refreshes the dialog
                // if one is showing.
                adapter.addDevice(device);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Single instance for the same reason as stopScanTask.
     */
    private Runnable pickDeviceTask = this::submitPickScannedDevice;
    /**
     * Decreased only when the adapter is missing in intelligent mode and never reset, so that case
     * retries at most five times over this helper's life.
     */
    private int retryCount = 5;

    /**
     * Creates the one adapter that every scan and dialog reuses.
     */
    BlueToothScanActivityHelper() {
        adapter = new DeviceAdapter();
    }

    private void restartScan(boolean intelligent, int requestCode) {
        doStartScan(intelligent, requestCode);
    }

    /**
     * Returns at once; the scan starts on the executor. intelligent selects the device
     * automatically, and requestCode is passed to the Bluetooth enable request.
     */
    @Override
    public void startScan(boolean intelligent, int requestCode) {
        runOnExecutor(() -> restartScan(intelligent, requestCode));
    }

    /**
     * Synchronized on this, together with cleanUpScan and runOnExecutor, so starting and stopping
     * cannot interleave.
     */
    private synchronized void doStartScan(boolean intelligent, int requestCode) {
        BluetoothManager bluetoothManager = (BluetoothManager) YfApplication.getInstance().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        this.requestCode = requestCode;
        if (bluetoothAdapter == null) {
            // 没有蓝牙适配器
            YfApplication.showToast(R.string.common_get_bluetooth_adapter_fail);
            // Each retry waits 2 s and queues another start, showing the toast again. From 5 the
            // count allows five retries, about 10 s in all.
            if (intelligent && retryCount > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                --retryCount;
                startScan(true, this.requestCode);
                return;
            }
            return;
        }
        // 搜索蓝牙时要先打开gps
        if (!LocationUtils.isLocationEnabled(YfApplication.getInstance())) {
            // Returns without scanning; the user has to start the scan again after turning
            // location on.
            promptEnableGps();
            return;
        }

        // 确保已打开蓝牙
        if (!bluetoothAdapter.isEnabled()) {
            // Only asks the system to turn Bluetooth on. No scan starts here, and the result comes
            // back to the top activity with this requestCode.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ActivityStack.getInstance().getTopActivity().startActivityForResult(enableBtIntent, this.requestCode);
        } else {
            // Stops any earlier scan and cancels its pending pick or timeout before a new one
            // starts.
            cleanUpScan();

            // The list is changed on the main thread, where the shown dialog reads it and the
            // scan results arrive.
            mainHandler.post(() -> {
                adapter.clearDevices();
                adapter.notifyDataSetChanged();
            });
            if (intelligent) {
                // Intelligent mode shows no dialog yet; pickScannedDevice decides after 4000 ms.
                mainHandler.postDelayed(pickDeviceTask, 4 * 1000);
            } else {
                // Manual mode: the list opens now, and after 10000 ms endManualScan stops the scan
                // and hides the progress bar.
                mainHandler.postDelayed(stopScanTask, 10 * 1000);
                showDeviceList();
            }
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // An empty filter list means no filtering, so the name check in scanCallback does all
            // the selecting.
            scanner.startScan(new ArrayList<>(), scanSettings, scanCallback);
            // Set after startScan, so cleanUpScan stops only a scan that was actually started.
            scanning = true;
        }
    }

    /**
     * Calls itself again while enable() reports success and the adapter is not yet on; returns
     * false once enable() refuses.
     */
    private boolean ensureBluetoothEnabled() {
        if (!isBluetoothEnabled()) {
            if (bluetoothAdapter.enable()) {
                return ensureBluetoothEnabled();
            }

            return false;
        }
        return true;
    }

    private boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 检查扫描蓝牙的先决条件
     */
    static boolean checkScanPrerequisites(boolean notifyUser) {
        PackageManager packageManager = YfApplication.getInstance().getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // 检测是否支持ble蓝牙
            if (notifyUser) {
                YfApplication.showToast(R.string.BlueToothScan_no_support);
            }
            return false;
        }

        boolean supportLocation = BusinessHelper.isJellyBeanMr2OrLater();
        boolean supportBlueTooth = PreferenceStore.getInstance().getBoolean("BLUE_TOOTH", false);
        boolean customerSupportBlueTooth = PreferenceStore.getInstance().getBoolean("CUSTOMER_BLUE", false);
        if (!supportLocation) {
            if (notifyUser) {
                YfApplication.showToast(R.string.BlueToothScan_tip1);
            }
            return false;
        }
        if (!supportBlueTooth) {
            if (notifyUser) {
                YfApplication.showToast(R.string.BlueToothScan_tip2);
            }
            return false;
        }
        if (!customerSupportBlueTooth) {
            if (notifyUser) {
                YfApplication.showToast(R.string.BlueToothScan_tip3);
            }

            return false;
        }

        return true;
    }

    /**
     * doStartScan runs on the executor, so the dialog has to be built on the main thread.
     */
    private void promptEnableGps() {
        mainHandler.post(this::showGpsDialog);
    }

    /**
     * Cannot be cancelled, so the user must choose a button. Either button closes it; the positive
     * one also opens location settings and the negative one shows a toast.
     */
    private void showGpsDialog() {
        // android中搜索蓝牙要先开启GPS
        AlertDialog dialog = new AlertDialog.Builder(ActivityStack.getInstance().getTopActivity())
                .setPositiveButton(R.string.common_go_open, BlueToothScanActivityHelper::openLocationSettings)
                .setNegativeButton(R.string.common_reject, BlueToothScanActivityHelper::onGpsRejected)
                .setCancelable(false).setMessage(R.string.common_bluetooth_need_gps)
                .setOnCancelListener(DialogInterface::dismiss).show();
        // Kept so cleanUpScan can close it at the next scan or stop.
        gpsDialog = new WeakReference(dialog);
    }

    private static void openLocationSettings(DialogInterface di, int which) {
        Intent openSetting = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ActivityStack.getInstance().getTopActivity().startActivity(openSetting);
    }

    private static void onGpsRejected(DialogInterface di, int which) {
        YfApplication.showToast(R.string.common_reject_gps_tip);
    }

    /**
     * Posts to the main thread so it can be called from the executor.
     */
    @Override
    public void showDeviceList() {
        mainHandler.post(this::showDeviceDialog);
    }

    /**
     * Builds a new dialog on the top activity each time. A saved "address/model" value such as
     * "AA:BB:CC:DD:EE:FF/X" adds model "X" at "AA:BB:CC:DD:EE:FF" as connected, unless that
     * address is already listed.
     */
    private void showDeviceDialog() {
        Dialog scanWithAlertDialog = new Dialog(ActivityStack.getInstance().getTopActivity());
        scanDialog = new WeakReference<>(scanWithAlertDialog);

        View view = LayoutInflater.from(scanWithAlertDialog.getContext()).inflate(R.layout.blue_device_list, null);
        ListView listView = (ListView) view.findViewById(R.id.dialog_device_list);
        String deviceAddressAndName = PreferenceStore.getInstance().getStringOrDefault("KEY_SAVE_DEVICE", "");
        if (deviceAddressAndName.contains(":") && deviceAddressAndName.contains("/")) {
            DeviceInfo connectedDevice = new DeviceInfo();
            connectedDevice.setModel(deviceAddressAndName.substring(deviceAddressAndName.lastIndexOf("/") + 1));
            connectedDevice.setAddress(deviceAddressAndName.substring(0, deviceAddressAndName.lastIndexOf("/")));
            connectedDevice.setConnected(true);
            adapter.addDevice(connectedDevice);
        }
        // The list shares the adapter, so scan results appear while the dialog is open.
        listView.setAdapter(adapter);

        scanWithAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scanWithAlertDialog.setContentView(view);
        scanWithAlertDialog.setCancelable(true);
        scanWithAlertDialog.show();

        listView.setOnItemClickListener(this::onDeviceItemClick);
        // Any dismissal, whether back, a tap outside or an item click, stops the scan.
        scanWithAlertDialog.setOnDismissListener(this::onDialogDismissed);
    }

    /**
     * The bounds check covers a position that is no longer valid because a new scan cleared the
     * list. The listener is called before the dialog closes.
     */
    private void onDeviceItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null && adapter.getCount() > position) {
            DeviceInfo device = (DeviceInfo) adapter.getItem(position);
            listener.onDeviceSelect(device);
        }

        // A second tap arrives after the first has cleared scanDialog.
        Dialog dialog = scanDialog != null ? scanDialog.get() : null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            scanDialog.clear();
            scanDialog = null;
        }
    }

    private void onDialogDismissed(DialogInterface di) {
        stopScan();
    }

    @Override
    public void stopScan() {
        // Queued behind any running task on the single thread, so a pick in progress finishes
        // before the shutdown.
        runOnExecutor(this::shutdownExecutor);
    }

    /**
     * shutdownNow interrupts the worker, usually the thread running this code, and drops queued
     * tasks; the next runOnExecutor builds a new executor.
     */
    private void shutdownExecutor() {
        cleanUpScan();

        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Can be called repeatedly. The scan part runs only while scanning, and the GPS dialog is
     * closed only if it is still showing.
     */
    private synchronized void cleanUpScan() {
        if (scanning) {
            if (bluetoothAdapter != null) {
                BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
            }
            mainHandler.removeCallbacks(pickDeviceTask);
            mainHandler.removeCallbacks(stopScanTask);
            scanning = false;
        }

        if (gpsDialog != null) {
            Dialog dialog = gpsDialog.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                gpsDialog.clear();
                gpsDialog = null;
            }
        }
    }

    /**
     * Synchronized so two callers cannot both create an executor; an executor that has been shut
     * down is replaced before the task is submitted.
     */
    private synchronized void runOnExecutor(Runnable runnable) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(runnable);
    }

    void setOnDeviceSelectListener(BlueToothScanActivityHelper.OnDeviceSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the executor thread when a device is picked automatically, and on the main thread
     * when a row is tapped.
     */
    public interface OnDeviceSelectListener {
        void onDeviceSelect(DeviceInfo device);
    }

    /**
     * Backs both the dialog list and the automatic pick; the list is cleared and changed only
     * through posts to the main thread.
     */
    private class DeviceAdapter extends BaseAdapter {
        private ArrayList<DeviceInfo> devices;

        DeviceAdapter() {
            devices = new ArrayList<DeviceInfo>();
        }

        public int getCount() {
            return devices.size();
        }

        public Object getItem(int i) {
            return devices.get(i);
        }

        public void clearDevices() {
            devices.clear();
        }

        /**
         * A linear search by address keeps the first entry, so a scanned entry that is not
         * connected hides the saved connected one added later.
         */
        void addDevice(DeviceInfo newDevice) {
            for (DeviceInfo device : devices) {
                if (device.getAddress().equals(newDevice.getAddress())) {
                    // 已经添加过
                    return;
                }
            }
            devices.add(newDevice);
        }

        /**
         * The position serves as the row id.
         */
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are reused through the ViewHolder stored in the view tag.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            final PreferenceStore store = PreferenceStore.getInstance();
            ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(ActivityStack.getInstance().getTopActivity()).inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.addressView = (TextView) view.findViewById(R.id.device_address);
                viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);
                viewHolder.connectStateView = (TextView) view.findViewById(R.id.isConnect);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            DeviceInfo device = devices.get(i);
            final String deviceName = device.getModel();
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.nameView.setText(deviceName);
                viewHolder.addressView.setText(device.getAddress());
            }
            // Example: KEY_SAVE_DEVICE "AA:BB:CC:DD:EE:FF/X" on a row with address
            // "AA:BB:CC:DD:EE:FF" shows connected if BluetoothHelper reports it connected;
            // otherwise a matching KEY_SAVE_LINK prefix shows last connected.
            final String deviceAddressAndName = store.getStringOrDefault("KEY_SAVE_DEVICE", "");
            final String deviceAddress = store.getStringOrDefault("KEY_SAVE_LINK", "");
            // 保存的设备当前已连接时显示"已连接"，否则上次连接过的设备显示"上次已连接"
            if (!deviceAddressAndName.equals("") && deviceAddressAndName.contains("/")
                    && deviceAddressAndName.substring(0, deviceAddressAndName.lastIndexOf("/")).equals(device.getAddress())
                    && BluetoothHelper.isConnectedTo(device.getAddress())) {
                viewHolder.connectStateView.setVisibility(View.VISIBLE);
                viewHolder.connectStateView.setText(YfApplication.getResString(R.string.common_bluetooth_connected));// 已连接
            } else {
                // INVISIBLE rather than GONE keeps the row height the same.
                viewHolder.connectStateView.setVisibility(View.INVISIBLE);
                if (!deviceAddress.equals("") && deviceAddress.contains("/") && deviceAddress.substring(0, deviceAddress.lastIndexOf("/")).equals(device.getAddress())) {
                    viewHolder.connectStateView.setVisibility(View.VISIBLE);
                    viewHolder.connectStateView.setText(YfApplication.getResString(R.string.common_last_bluetooth_connected));// 上次已连接
                }
            }
            return view;
        }

        private class ViewHolder {
            private TextView nameView;
            private TextView addressView;
            private TextView connectStateView;
        }
    }
}
