/*
 * Exercises YunTaiActivity and CloudDeviceManager against a PanTiltHead device and against raw
 * sockets bound on PanTiltHead.COMMAND_PORT. The end-to-end test scans a QR code through the
 * camera intent and looks the MAC up in the server's yuntai/devices.txt. It then measures with the
 * head, whose six photos land as a zip on the server, relays a remote command through the cloud
 * task and uploads a sketch. The socket tests play the head's side: each readLine is a command the
 * manager sent and each write is the head's reply, so the order of lines is the protocol under
 * test. Each test gets its own activity from start, ended in stop.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.update.CloudDevice;
import com.renlalio.cloudlibrary.update.CloudDeviceManager;
import com.renlalio.stub.devices.PanTiltHead;
import com.renlalio.stub.server.MakerServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pan-tilt head from the QR code to the cloud task, its remote control and the sketch; the line rules. */
@RunWith(RobolectricTestRunner.class)
public class YunTaiActivityTest {

    private static final String MAC = "A0:B1:C2:D3:E4:F5";

    private ActivityController<YunTaiActivity> controller;
    private YunTaiActivity activity;
    /**
     * Only the end-to-end test creates a head, so stop closes it only when set.
     */
    private PanTiltHead head;

    @Before
    public void start() throws Exception {
        ServerData.loggedIn();
        // FileProvider keeps the storage roots of the first test that used it; each test has its own
        ServerData.forgetFileProviderRoots();
        controller = Robolectric.buildActivity(YunTaiActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        // Pause, stop and destroy run in lifecycle order, ending the screen before the head's
        // socket is closed.
        controller.pause().stop().destroy();
        if (head != null) {
            head.close();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the camera the screen opened with a picture. */
    private void photograph(Bitmap picture) throws Exception {
        // The first intent started for a result may be the permission request; it is skipped so
        // the camera intent is the one answered.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(camera.getAction())) {
            camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the file the FileProvider's "external" path names
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The EXTRA_OUTPUT URI's path starts with /external/, the FileProvider's external root,
        // and the rest is resolved under external storage, e.g. /external/a.jpg becomes a.jpg in
        // that directory.
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the QR modules reach the screen's decoder
            // unchanged.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private static Bitmap qrCode(String text) throws Exception {
        // The 240x240 matrix is copied one pixel per cell, set cells black and the rest white, so
        // the screen decodes the same text back.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    private static Properties task(String id) throws Exception {
        Properties task = new Properties();
        // Each cloud task is a properties file under yuntai/tasks named by its id; when it is
        // absent read gives null and the StringReader throws NullPointerException.
        task.load(new StringReader(ServerData.read("yuntai/tasks/" + id + ".properties")));
        return task;
    }

    @Test
    public void measuresWithTheHeadAndHandsItToTheCloudTask() throws Exception {
        ServerData.write("yuntai/devices.txt", MAC + " 127.0.0.2\n");
        head = new PanTiltHead("127.0.0.2", 120, "YOUR_USERNAME", "YOUR_PASSWORD");

        // an unknown head: the lookup's answer is shown
        activity.findViewById(R.id.yuntai_scan).performClick();
        // The scan click asked for the camera permission; granting it and then answering makes the
        // screen open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answer(PackageManager.PERMISSION_GRANTED);
        // This address is not in devices.txt, so the lookup's refusal is logged with the scanned
        // MAC.
        photograph(qrCode("00:00:00:00:00:01"));
        ServerData.await(() -> text(R.id.yuntai_log).contains("设备未注册：00:00:00:00:00:01"));

        activity.findViewById(R.id.yuntai_scan).performClick();
        // The permission is already held, so this scan opens the camera directly; photograph copes
        // with either case.
        photograph(qrCode(MAC));
        ServerData.await(() -> text(R.id.yuntai_log).contains("云台设备准备完成"));
        assertEquals("云台IP：127.0.0.2", text(R.id.yuntai_ip));
        assertEquals("云台设备连接成功", text(R.id.yuntai_device_status));

        activity.findViewById(R.id.yuntai_measure).performClick();
        // Waits for both the websocket heartbeat reply and the head's reset command YF_, which
        // ends the measure.
        ServerData.await(() -> text(R.id.yuntai_log).contains("websocket心跳：pong") && head.received().contains("YF_"));
        assertEquals("***服务端连接成功***", text(R.id.yuntai_server_status));
        assertEquals("量房任务：1", text(R.id.yuntai_task));
        // tilted by 120, the head is levelled twice (each time until "*" answers YF*), then it
        // turns for six photos and is reset
        List<String> sent = new ArrayList<>(head.received());
        assertTrue(sent.contains("YF*"));
        // YF* lines are removed before comparing because their number depends on how the head's
        // samples are timed, so only their presence is checked.
        sent.removeIf("YF*"::equals);
        List<String> expected = new ArrayList<>(List.of("YF!", "YF@", "YF0,120.0", "YF@", "YF0,0.0"));
        expected.addAll(Collections.nCopies(6, "YF26666.67,0"));
        expected.add("YF_");
        // Only the prefix is compared, since later commands such as the remote one below are
        // appended to the same list.
        assertEquals(expected, sent.subList(0, expected.size()));
        Properties task = task("1");
        assertEquals(MAC, task.getProperty("mac"));
        String zip = task.getProperty("file");
        assertTrue(zip, zip.startsWith("http://127.0.0.1:18090/measure/") && zip.endsWith(".zip"));
        List<String> photos = new ArrayList<>();
        // The task's file URL ends in the zip's name, which the server keeps under oss/ in its
        // data directory, e.g. .../measure/x.zip is read as oss/x.zip.
        try (ZipFile file = new ZipFile(new File(MakerServer.shared().dataDir(), "oss/" + zip.substring(zip.lastIndexOf('/') + 1)))) {
            file.stream().map(ZipEntry::getName).sorted().forEach(photos::add);
        }
        assertEquals(List.of("1.jpg", "2.jpg", "3.jpg", "4.jpg", "5.jpg", "6.jpg"), photos);

        // the remote operator turns the head through the cloud; its answer reaches the task
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:18090/cloud_measure/command")
                .post(new FormBody.Builder().add("token", task.getProperty("token")).add("id", "1")
                        .add("data", "YF26666.67,0\n").build()).build()).execute().close();
        // The POST carries the task's token, its id and one command line; the head's AT# reply is
        // written to the task's log, and the head's last received line is that command.
        ServerData.await(() -> "AT#\n".equals(ServerData.read("yuntai/tasks/1.log")));
        assertEquals("YF26666.67,0", head.received().get(head.received().size() - 1));

        // a photo of the hand-drawn plan goes to the task
        activity.findViewById(R.id.yuntai_sketch).performClick();
        // A 2x2 checkered bitmap is enough; the screen uploads what the camera wrote and the task
        // gains a sketch entry.
        photograph(Bitmap.createBitmap(new int[]{Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE}, 2, 2, Bitmap.Config.ARGB_8888));
        ServerData.await(() -> task("1").containsKey("sketch"));
        assertTrue(text(R.id.yuntai_log).contains("上传手绘图成功"));
    }

    @Test
    public void levelsByTheAverageOfTheAngleSamplesItHas() throws Exception {
        CloudDevice device = new CloudDeviceManager();
        device.setListener(activity);
        try (ServerSocket fake = new ServerSocket(PanTiltHead.COMMAND_PORT, 1, InetAddress.getByName("127.0.0.3"))) {
            // The 10-second timeouts make a missing connection or line throw instead of hanging
            // the test.
            fake.setSoTimeout(10000);
            device.connect("127.0.0.3");
            try (Socket socket = fake.accept()) {
                socket.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                assertEquals("YF!", in.readLine());
                // "*" before any sample sends nothing (the answer to ReadyforCmd! comes next)
                out.write("*\nReadyforCmd!\n".getBytes());
                assertEquals("YF!", in.readLine());
                out.write("A10\nA20\nA30\n*\n".getBytes());
                // The samples 10, 20 and 30 average to 20, so the level command is YF0,20.0.
                assertEquals("YF0,20.0", in.readLine());
                // five samples are kept; a sixth asks the head to stop
                out.write("A1\nA2\nA3\nA4\nA5\nA6\n".getBytes());
                // A1 to A5 fill the five kept samples, and A6 makes the manager send YF* to stop
                // the head.
                assertEquals("YF*", in.readLine());
                out.write("*\n".getBytes());
                // The average of 1 to 5 is 15 / 5 = 3, so neither A6 nor the earlier 10, 20 and 30
                // count; samples start anew after each level command.
                assertEquals("YF0,3.0", in.readLine());
                // 50 or more off level: the next AT# levels again instead of taking a photo
                out.write("A100\n*\n".getBytes());
                assertEquals("YF0,100.0", in.readLine());
                out.write("AT#\n".getBytes());
                assertEquals("YF@", in.readLine());
            }
        } finally {
            // release runs in finally so the manager's connection ends even when an assertion
            // fails.
            device.release();
        }
    }

    @Test
    public void aFailedPhotoEndsTheMeasureAndNoListenerIsNeeded() throws Exception {
        // No listener is set, so the measure and its failure must run without calling back into a
        // screen.
        CloudDevice device = new CloudDeviceManager();
        try (ServerSocket fake = new ServerSocket(PanTiltHead.COMMAND_PORT, 1, InetAddress.getByName("127.0.0.3"))) {
            fake.setSoTimeout(10000);
            device.connect("127.0.0.3");
            try (Socket socket = fake.accept()) {
                socket.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                assertEquals("YF!", in.readLine());
                device.startMeasure();
                assertEquals("YF@", in.readLine());
                // no camera answers at 127.0.0.3:8080, so the first photo fails; measuring again starts anew
                socket.getOutputStream().write("AT#\n".getBytes());
                // startMeasure is retried on every poll until a line is ready to read, so the test
                // passes whenever the failed photo has ended the first measure and a new one can
                // begin.
                ServerData.await(() -> {
                    device.startMeasure();
                    return in.ready();
                });
                assertEquals("YF@", in.readLine());
            }
        } finally {
            device.release();
        }
    }

    @Test
    public void screenCallbacksQueuedBeforeReleaseAreDropped() throws Exception {
        CloudDevice device = new CloudDeviceManager();
        device.setListener(activity);
        // Starting a measure with no connection and releasing at once leaves callbacks for the
        // main looper; idle runs them, and the test passes only if none throws after release.
        device.startMeasure();
        device.release();
        ServerData.idle();
    }

    /** Answers the camera permission request that the last click made. */
    private void answer(int result) {
        // Reads the request the last click made and answers it with one result for its first
        // permission, which must be CAMERA.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void aRefusedCameraIsSaid() throws Exception {
        activity.findViewById(R.id.yuntai_scan).performClick();
        // A denied camera permission shows the never-ask-again message as a toast instead of
        // opening the camera.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.permission_camera_neveraskagain), ShadowToast.getTextOfLatestToast());
    }
}
