/*
 * Drives the measuring head through a CloudDevice. The buttons call it with the mac, ip, token and
 * taskId fields, and the CloudDeviceListener callbacks fill those fields and the status texts, so
 * each button relies on earlier callbacks: the ip from onIp, the token and task from onToken and
 * onTaskId. Both photo buttons store their request code, pass through YunTaiCameraPermissions to
 * onPermissionGranted, which starts the camera, and come back in onActivityResult. There a scan is
 * decoded with ZXing into the mac and passed to fetchIp, while a sketch is uploaded. The device is
 * released in onDestroy.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.CameraHelper;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.update.CloudDevice;
import com.renlalio.cloudlibrary.update.CloudDeviceManager;

import permissions.dispatcher.PermissionRequest;

/**
 * The pan-tilt measuring head (云台), opened from the Discovery tab. A photo of the QR code on the
 * head gives its MAC, from which CloudDeviceManager finds its IP and connects; "measure"
 * calibrates, takes the six photos and starts the cloud measure task; a photo of the hand-drawn
 * plan is uploaded to that task. Both photos need the camera (YunTaiCameraPermissions).
 */
public class YunTaiActivity extends BaseActivity implements CloudDeviceManager.CloudDeviceListener {

    /**
     * Request codes that tell onActivityResult which photo came back; kept in cameraRequest while
     * the permission is asked.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_SKETCH = 2;

    /**
     * Used only through the CloudDevice interface.
     */
    private final CloudDevice device = new CloudDeviceManager();
    private TextView ipText;
    private TextView deviceStatusText;
    private TextView serverStatusText;
    private TextView taskText;
    private TextView logText;
    private String mac;
    private String ip;
    private String token;
    private String taskId;
    /**
     * The request code waiting for the permission result, since requestCamera takes none.
     */
    private int cameraRequest;
    /**
     * Where startCapture puts the photo; read back in onActivityResult.
     */
    private String cameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yuntai);
        setTitle(R.string.yuntai_title);
        ipText = findViewById(R.id.yuntai_ip);
        deviceStatusText = findViewById(R.id.yuntai_device_status);
        serverStatusText = findViewById(R.id.yuntai_server_status);
        taskText = findViewById(R.id.yuntai_task);
        logText = findViewById(R.id.yuntai_log);
        // The listener is set before any button can start a device call.
        device.setListener(this);
        findViewById(R.id.yuntai_scan).setOnClickListener(v -> takePhoto(REQUEST_SCAN));
        findViewById(R.id.yuntai_connect).setOnClickListener(v -> device.connect(ip));
        findViewById(R.id.yuntai_measure).setOnClickListener(v -> device.startMeasure());
        findViewById(R.id.yuntai_remote).setOnClickListener(v -> device.connectServer(mac, token, taskId));
        findViewById(R.id.yuntai_sketch).setOnClickListener(v -> takePhoto(REQUEST_SKETCH));
    }

    @Override
    protected void onDestroy() {
        device.release();
        super.onDestroy();
    }

    private void takePhoto(int request) {
        cameraRequest = request;
        YunTaiCameraPermissions.requestCamera(this);
    }

    void onPermissionGranted() {
        Intent intent = new Intent();
        // Photos go under the storage base directory in yuntai/camera, passed as the photoPathRoot
        // extra.
        intent.putExtra("photoPathRoot", StoragePaths.getBaseDirectory() + "/yuntai/camera");
        cameraPath = CameraHelper.startCapture(this, intent, cameraRequest);
    }

    void showRationale(PermissionRequest request) {
        showPermissionRationale(R.string.permission_camera_rationale, request);
    }

    void onPermissionDenied() {
        showToast(R.string.permission_camera_denied);
    }

    void onNeverAskAgain() {
        showToast(R.string.permission_camera_neveraskagain);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        YunTaiCameraPermissions.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture changes nothing, not even the mac.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The picture is compressed before it is decoded or uploaded, for both requests.
        CameraHelper.compressPicture(this, cameraPath);
        if (requestCode == REQUEST_SCAN) {
            // The mac is overwritten even when the read fails, so a failed scan clears the
            // previous one.
            mac = readQrCode(cameraPath);
            if (mac == null) {
                showToast(R.string.yuntai_qr_unreadable);
            } else {
                // The ip comes back later through onIp.
                device.fetchIp(mac);
            }
        } else if (requestCode == REQUEST_SKETCH) {
            device.uploadSketch(cameraPath);
        }
    }

    /** The text of the QR code in the picture at path, or null when there is none. */
    private static String readQrCode(String path) {
        // decodeFile gives null for a missing or undecodable file.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel with row stride width, the layout RGBLuminanceSource takes.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // HybridBinarizer turns the luminance into black and white for MultiFormatReader,
            // which tries every format it supports. NotFoundException means no code was found, and
            // a found text is trimmed of surrounding whitespace.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText().trim();
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    public void onIp(String ip) {
        // Kept for the connect button and shown on screen.
        this.ip = ip;
        ipText.setText(getString(R.string.yuntai_ip_text, ip));
    }

    @Override
    public void reportStatus(boolean success, String msg) {
        // Server reports go to the server status and the log; the success flag is not used.
        serverStatusText.setText(msg);
        showLog(msg);
    }

    @Override
    public void reportResult(boolean success, String msg) {
        // Device reports go to the device status and the log.
        deviceStatusText.setText(msg);
        showLog(msg);
    }

    @Override
    public void showAlert(String msg) {
        showMessage(msg);
    }

    @Override
    public void onToken(String token) {
        // Kept only for the remote connect button.
        this.token = token;
    }

    @Override
    public void onTaskId(String taskId) {
        // Kept for the remote connect button and shown on screen.
        this.taskId = taskId;
        taskText.setText(getString(R.string.yuntai_task_text, taskId));
    }

    @Override
    public void showLog(String info) {
        // Each message is appended as its own line; only resetView empties the log.
        logText.append(info + "\n");
    }

    @Override
    public void resetView() {
        logText.setText("");
    }

    @Override
    public void clearState() {
        // Forgets what the last connection gave, but keeps the mac from the last scan, the status
        // texts and the log.
        ip = null;
        token = null;
        taskId = null;
        ipText.setText("");
        taskText.setText("");
    }

    @Override
    public void onAdjustStart() {
        // Calibration has begun; the status shows measuring until the next reportResult replaces
        // it.
        deviceStatusText.setText(R.string.yuntai_measuring);
    }
}
