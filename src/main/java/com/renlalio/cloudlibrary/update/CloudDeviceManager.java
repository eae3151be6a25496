/*
 * Drives a device over a TCP line protocol and relays between it and a remote measuring service.
 * fetchIp looks up the device address for a MAC over HTTP and calls connect, which opens a socket
 * on port 9876 and starts a blocking read loop. startMeasure sends "@", and handleLine reacts to
 * the device's replies: it averages angle readings and sends corrections until the level is
 * accepted, then fetches six snapshots over HTTP. The snapshots are zipped and uploaded, and a
 * chain of HTTP calls (token, task id, uploaded URL) ends by opening a WebSocket session that
 * forwards device lines up and server data down. The socket, session, adjusting flag and
 * pendingCalls are shared across threads, and all UI work goes through runOnMain to a weakly held
 * listener.
 */
package com.renlalio.cloudlibrary.update;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.oss.MeasureUploader;
import com.renlalio.cloudlibrary.remote.HttpHelper;
import com.renlalio.cloudlibrary.remote.StringCallback;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.StreamUtils;
import com.renlalio.common.utils.ZipUtils;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work is spread over several threads: a cached pool runs HTTP follow-ups, writes and uploads; a
 * single-thread executor owns the blocking socket read loop; and the main thread makes every
 * listener call.
 */
public class CloudDeviceManager implements CloudDevice {
    private ExecutorService cachedExecutor;
    private ExecutorService singleExecutor;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the manager does not keep the listener alive; release clears it, and every UI
     * callback is gated on it through runOnMain.
     */
    private Reference<CloudDeviceListener> listenerRef;
    private CloudWebSocketSession session;
    /**
     * Holds one in-flight HTTP call per key. Each request method cancels the previous call under
     * its key before issuing a new one and removes the entry when its callback finishes; release
     * cancels whatever remains.
     */
    private ConcurrentHashMap<String, Call> pendingCalls = new ConcurrentHashMap<>();
    private String taskId;
    private String mac;
    private String token;
    /**
     * Number of the snapshot being fetched, 1 to 6; fetchPhoto increments it before each request
     * and resets it to 0 after the sixth.
     */
    private int photoIndex = 0;
    private String ip;
    private Socket socket;
    /**
     * Single-character commands that sendCommand frames as "YF" + command + "\n". "!" syncs after
     * connect, "@" starts or repeats an angle reading, "_" resets, and "*" is sent once five angle
     * samples are held, with the device's own "*" reply triggering the average.
     */
    private final String cmdSync = "!";
    private final String cmdTilde = "~";
    private final String cmdDollar = "$";
    private final String cmdPercent = "%";
    private final String cmdQuestion = "?";
    private final String cmdUnderscore = "_";
    private final String cmdAt = "@";
    private final String cmdStar = "*";
    /**
     * True from startMeasure until the measuring chain ends or fails. While it is true,
     * startMeasure and connectServer refuse to start, and closeSocket always clears it.
     */
    private boolean adjusting;
    private String ossUrl;
    private final String appId = "YOUR_APP_ID";
    private final String appSecret = "YOUR_APP_SECRET";
    /**
     * Angle readings parsed from "A" lines, at most five per round; created on the first reading,
     * set to null by startMeasure and cleared after each average.
     */
    private ArrayList<Double> angleSamples;
    private final int SOCKET_PORT = 9876;
    /**
     * Counts consecutive averages outside the ±50 band and wraps to 0 after 3. Zero means the next
     * "AT#" line takes a photo instead of re-reading the angle.
     */
    private int adjustTimes = 0;

    @Override
    public void setListener(CloudDeviceListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * The listener is cleared first, so anything the closed socket or the cancelled calls report
     * afterwards is dropped by runOnMain. Executors are shut down last, and runAsync and runSerial
     * recreate them, so the object can be used again.
     */
    @Override
    public void release() {
        if (listenerRef != null) {
            listenerRef.clear();
            listenerRef = null;
        }
        for (Call call : pendingCalls.values()) {
            call.cancel();
        }
        closeSocket();
        if (session != null) {
            session.closeSession();
        }
        if (cachedExecutor != null) {
            cachedExecutor.shutdownNow();
        }
        if (singleExecutor != null) {
            singleExecutor.shutdownNow();
        }
    }

    private void closeSocket() {
        // Cleared even when the socket is already closed, so a failed connect or write also ends
        // any measuring run.
        adjusting = false;
        if (isDeviceConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isDeviceConnected() {
        // Socket.isConnected stays true after close, so isClosed must be checked as well; a socket
        // that was never connected or is closed counts as disconnected.
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    @Override
    public void startMeasure() {
        if (isDeviceConnected()) {//如果已经连接，则开始获取垂直方向校正角度
            if (adjusting) {
                showError("正在量房中...");
            } else {
                if (hasListener()) {
                    getListener().onAdjustStart();
                }
                postReset();
                postLogs("\n正在调整垂直方向角度...");
                // Resets the counters so a new run starts with zero retries, photo 1 and no angle
                // samples.
                adjustTimes = 0;
                photoIndex = 0;
                angleSamples = null;
                adjusting = true;
                // Runs on the pool because closing the WebSocket and queuing the write should not
                // happen on the caller's thread.
                runAsync(this::sendAdjustCommand);
            }
        } else {
            showError("请先获取云台IP");
        }
    }

    /**
     * Closes any open session first because handleLine forwards "AT#" lines to the server while a
     * session is connected and only handles them locally (photos, re-reads) when none is. It then
     * sends "@" as the bytes "YF@\n".
     */
    private void sendAdjustCommand() {
        if (isServerConnected()) {
            session.closeSession();
        }
        sendCommand(cmdAt);
    }

    /**
     * Returns null once the listener is collected or released; callers run inside runOnMain, which
     * checks hasListener first.
     */
    private CloudDeviceListener getListener() {
        return listenerRef.get();
    }

    private boolean hasListener() {
        return listenerRef != null && listenerRef.get() != null;
    }

    /**
     * Logs are delivered on the main thread in the given order, one showLog call per string.
     */
    private void postLogs(String... logs) {
        runOnMain(() -> showLogs(logs));
    }

    private void showLogs(String[] logs) {
        CloudDeviceListener listener = getListener();
        for (String log : logs) {
            listener.showLog(log);
        }
    }

    private void postReset() {
        runOnMain(this::resetUi);
    }

    private void resetUi() {
        getListener().resetView();
    }

    private void showError(String msg) {
        runOnMain(()->showErrorOnUi(msg));
    }

    private void showErrorOnUi(String msg) {
        getListener().showLog(msg);
        getListener().showAlert(msg);
    }

    /**
     * closeSocket also clears adjusting; the failure reaches the listener as reportResult(false,
     * ...) on the main thread.
     */
    private void closeWithError(String error) {
        closeSocket();
        runOnMain(() -> reportFailure(error));
    }

    private void reportFailure(String error) {
        getListener().reportResult(false, error);
    }

    /**
     * Looks up the device IP with an HTTP GET whose URL is the string resource formatted with the
     * MAC. A repeat request cancels the one still pending.
     */
    @Override
    public void fetchIp(String mac) {
        if (TextUtils.isEmpty(mac)) {
            showError("MAC地址为空，请扫描设备的二维码");
            return;
        }
        postReset();
        this.mac = mac;
        Call call = pendingCalls.get("getIpCall");
        if (call != null) {
            call.cancel();
        }
        call = HttpHelper.getString(String.format(YfApplication.getResString(R.string.url_yuntai_ip), mac), new StringCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onString(String string) {
                try {
                    JSONObject json = new JSONObject(string);
                    // "success" is compared as the text "true"; a JSON error is routed to onError,
                    // which removes the pending entry and logs the message.
                    if ("true".equals(json.getString("success"))) {
                        String ip = json.getString("ip");
                        if (TextUtils.isEmpty(ip)) {
                            postLogs("IP为空");
                        } else {
                            // The listener is notified on the main thread while connect runs here;
                            // connect stores the IP and opens the socket on the pool, so this
                            // callback thread does not block.
                            runOnMain(() -> notifyIp(ip));
                            connect(ip);
                        }
                    } else {
                        String msg = json.getString("msg");
                        postLogs(msg);
                    }
                    pendingCalls.remove("getIpCall");
                } catch (JSONException e) {
                    onError(new Exception(e.getMessage()));
                }
            }

            private void notifyIp(String ip) {
                getListener().onIp(ip);
            }


            @Override
            public void onError(Exception e) {
                pendingCalls.remove("getIpCall");
                postLogs("获取IP失败，原因" + e.getMessage());
            }
        });
        pendingCalls.put("getIpCall", call);
    }

    /**
     * taskId and token are set during the measuring chain (fetchTaskId, postOssUrl) or by
     * connectServer, so a sketch can only be attached to an existing task.
     */
    @Override
    public void uploadSketch(String path) {
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(token)) {
            showError("请先执行量房任务，以便获取任务ID");
        } else {
            postReset();
            postLogs("上传手绘图路径：" + path);
            runAsync(() -> uploadDrawingToOss(path));
        }
    }

    /**
     * Runs on the pool because hashing and uploading block. The file is stored under its MD5 plus
     * ".jpg", so identical images get the same name; result[0] is the URL, or null with result[1]
     * giving the reason. The URL is then posted with the task id and token to /upload_draw_file,
     * where "status" "1" means success.
     */
    private void uploadDrawingToOss(String filePath) {
        String md5 = FileUtils.calculateMd5(filePath);
        postLogs("上传手绘图的md5值为:" + md5, "\n***正在上传手绘图至OSS服务器...***");
        String[] result = MeasureUploader.uploadMeasureData(filePath, md5 + ".jpg");
        if (result[0] == null) {
            postLogs("文件上传到OSS服务器失败，原因为：" + result[1]);
            return;
        }
        postLogs("***文件上传到OSS服务器成功***");
        Call call = pendingCalls.get("uploadDraftCall");
        if (call != null) {
            call.cancel();
        }
        postLogs("\n***开始将Ossurl回写到cloud-service.example***");
        Map<String, String> params = new HashMap<>();
        params.put("id", taskId);
        params.put("token", token);
        params.put("file", result[0]);
        call = HttpHelper.postFormString(YfApplication.getResString(R.string.url_cloud_measure) + "/upload_draw_file", params, new StringCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onString(String string) {
                try {
                    JSONObject json = new JSONObject(string);
                    if ("1".equals(json.getString("status"))) {
                        postLogs("上传手绘图成功");
                    } else {
                        String msg = json.getString("message");
                        postLogs("上传手绘图失败，原因：" + msg);
                    }
                    pendingCalls.remove("uploadDraftCall");
                } catch (JSONException e) {
                    onError(new Exception(e.getMessage()));
                }
            }

            @Override
            public void onError(Exception e) {
                adjusting = false;
                pendingCalls.remove("uploadDraftCall");
                postLogs("上传手绘图失败，原因：" + e.getMessage());
            }
        });
        pendingCalls.put("uploadDraftCall", call);
    }


    /**
     * Second step, after the zip upload: posts the app id, the secret and the stored "usernm"
     * preference (empty if unset) to /connect. On status "1" the token goes straight to
     * fetchTaskId and to the listener; failures clear adjusting so a new measure can start.
     */
    private void fetchToken() {
        Call call = pendingCalls.get("getTokenCall");
        if (call != null) {
            call.cancel();
        }
        Map<String, String> params = new HashMap<>();
        params.put("appid", appId);
        params.put("appsecret", appSecret);
        String usernm = PreferenceStore.getInstance().getStringOrDefault("usernm", "");
        params.put("username", usernm);
        call = HttpHelper.postFormString(YfApplication.getResString(R.string.url_cloud_measure) + "/connect", params, new StringCallback() {
            @Override
            public void onString(String string) {
                try {
                    JSONObject json = new JSONObject(string);
                    if ("1".equals(json.getString("status"))) {
                        String token = json.getString("token");
                        fetchTaskId(token);
                        runOnMain(() -> notifyToken(token));
                    } else {
                        String msg = json.getString("message");
                        postLogs(msg);
                    }
                    pendingCalls.remove("getTokenCall");
                } catch (JSONException e) {
                    onError(new Exception("getToken JSON解析失败，原因：" + e.getMessage()));
                }
            }

            private void notifyToken(String token) {
                getListener().onToken(token);
            }

            @Override
            public void onError(Exception e) {
                adjusting = false;
                pendingCalls.remove("getTokenCall");
                postLogs(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
        pendingCalls.put("getTokenCall", call);
    }


    private void fetchTaskId(String actualToken) {
        // The token is stored before the request so postOssUrl and uploadSketch can read it later.
        token = actualToken;
        Call call = pendingCalls.get("getTaskIdCall");
        if (call != null) {
            call.cancel();
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", actualToken);
        // Third step: the "id" returned by /measuring is passed to postOssUrl, which stores it as
        // taskId.
        call = HttpHelper.postFormString(YfApplication.getResString(R.string.url_cloud_measure) + "/measuring", params, new StringCallback() {
            @Override
            public void onString(String string) {
                try {
                    JSONObject json = new JSONObject(string);
                    if ("1".equals(json.getString("status"))) {
                        String id = json.getString("id");
                        runOnMain(() -> notifyTaskId(id));
                        postOssUrl(id);
                    } else {
                        String msg = json.getString("message");
                        postLogs(msg);
                    }
                    pendingCalls.remove("getTaskIdCall");
                } catch (JSONException e) {
                    onError(new Exception(e.getMessage()));
                }
            }

            private void notifyTaskId(String id) {
                getListener().onTaskId(id);
            }

            @Override
            public void onError(Exception e) {
                adjusting = false;
                pendingCalls.remove("getTaskIdCall");
                postLogs("获取任务ID失败，原因：" + e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
        pendingCalls.put("getTaskIdCall", call);
    }

    /**
     * Final HTTP step: posts the token, the task id, the zip URL kept in ossUrl and the MAC to
     * /processing. ossUrl is set by zipAndUploadPhotos before the chain starts.
     */
    private void postOssUrl(String id) {
        taskId = id;
        Call call = pendingCalls.get("postOSSUrlCall");
        if (call != null) {
            call.cancel();
        }

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("id", id);
        params.put("file", ossUrl);
        params.put("mac", mac);
        call = HttpHelper.postFormString(YfApplication.getResString(R.string.url_cloud_measure) + "/processing", params, new StringCallback() {
            @Override
            public void onString(String string) {
                // Must be cleared before connectServer, which refuses while it is true; clearing
                // it on any response also ends the run when the server rejects the request.
                adjusting=false;
                pendingCalls.remove("postOSSUrlCall");
                try {
                    JSONObject json = new JSONObject(string);

                    if ("1".equals(json.getString("status"))) {
                        postLogs("***上传ossUrl成功***\n");
                        // Opens the WebSocket with the values just obtained, so later "AT#" and
                        // "D=" device lines are forwarded to the server.
                        connectServer(mac, token, taskId);
                    } else {
                        String msg = json.getString("message");
                        postLogs("***" + msg + "***\n");
                    }
                } catch (JSONException e) {
                    onError(new Exception(e.getMessage()));
                }
            }

            @Override
            public void onError(Exception e) {
                adjusting = false;
                pendingCalls.remove("postOSSUrlCall");
                postLogs("OSS上传失败，原因：" + e.getMessage() + "\n");
            }

            @Override
            public void onComplete() {

            }
        });
        pendingCalls.put("postOSSUrlCall", call);
    }

    /**
     * Called for each "AT#" line while no session is open and no re-read is pending. photoIndex
     * runs 0 to 1 (file 1.jpg) through 6; the next call sees 6, resets it and finishes. Each
     * snapshot comes with credentials from port 8080 on the device and is written to the photo
     * directory. Only after the write does it send the "26666.67,0" pair, and the device's next
     * "AT#" then triggers the next photo.
     */
    private void fetchPhoto() {
        Call call = pendingCalls.get("getPhotoCall");
        if (call != null) {
            call.cancel();
        }
        if (photoIndex == 6) {
            photoIndex = 0;
            runAsync(this::finishPhotos);
        } else {
            photoIndex++;
            postLogs("\n***开始读取第" + photoIndex + "张照片***");
            String address = "http://" + ip + ":8080/?action=snapshot";
            call = HttpHelper.enqueueWithAuth(address, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed fetch sends no command back to the device and clears adjusting.
                    adjusting = false;
                    postLogs("第" + photoIndex + "张照片获取失败，失败原因：" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String directory = StoragePaths.getYuntaiPhotoDirectory();
                        File output = new File(directory + "/" + photoIndex + ".jpg");
                        try {
                            StreamUtils.copyStream(body.byteStream(), new FileOutputStream(output));
                            String point = formatPair("26666.67", "0");
                            sendCommand(point);
                        } catch (Exception e) {
                            adjusting = false;
                            postLogs("第" + photoIndex + "张照片获取失败，原因：" + e.getMessage());
                        }
                    } else {
                        postLogs("第" + photoIndex + "张照片获取失败");
                    }
                }
            }, "YOUR_USERNAME", "YOUR_PASSWORD");
            pendingCalls.put("getPhotoCall", call);
        }
    }

    /**
     * Sends the reset command before zipping; both steps run on a pool thread.
     */
    private void finishPhotos() {
        sendResetCmd();
        zipAndUploadPhotos();
    }

    /**
     * Zips every file in the photo directory into a randomly named zip, then empties that
     * directory so the next run's 1.jpg to 6.jpg start fresh. The zip is uploaded under its MD5
     * plus ".zip"; on success the URL is kept in ossUrl and fetchToken starts the HTTP chain. The
     * local zip is deleted whether or not the upload succeeded.
     */
    private void zipAndUploadPhotos() {
        postLogs("\n***已经获取完6张照片***");
        String directory = StoragePaths.getYuntaiPhotoDirectory();
        String output = StoragePaths.getYuntaiZipDirectory() + "/" + UUID.randomUUID().toString() + ".zip";
        File dir = new File(directory);
        try {
            String zipPath = ZipUtils.zipFiles(Arrays.asList(dir.listFiles()), new File(output));//压缩照片
            postLogs("已经将照片压缩到" + zipPath);
            String zipMd5 = FileUtils.calculateMd5(zipPath);
            postLogs("压缩文件的md5值为:" + zipMd5);
            FileUtils.clearDirectory(directory);//压缩完照片之后清扫照片目录
            postLogs("已经清扫完云台照片");
            postLogs("\n***正在上传zip文件至OSS服务器...***");
            String[] result = MeasureUploader.uploadMeasureData(zipPath, zipMd5 + ".zip");
            if (result[0] == null) {
                postLogs("文件上传到OSS服务器失败，原因为：" + result[1]);
                adjusting = false;
            } else {
                ossUrl = result[0];
                postLogs("***文件上传到OSS服务器成功***");
                fetchToken();
            }
            boolean deleted = FileUtils.deleteRecursive(zipPath);
            if (deleted) {
                postLogs("删除打包文件成功");
            } else {
                postLogs("删除打包文件失败");
            }
        } catch (IOException e) {
            adjusting = false;
            postLogs("压缩失败，本次量房图片取消上传...");
        }
    }


    /**
     * 启动读取数据的任务，成功或者失败均会回调
     */
    @Override
    public void connect(String ip) {
        //协议YF*\n
        if (TextUtils.isEmpty(ip)) {
            // Rejects an empty IP and a second connect while a socket is open. Otherwise it stores
            // the IP and opens the socket on the pool, because connecting blocks for up to five
            // seconds.
            showError("请先获取扫码获取IP地址");
        } else if (isDeviceConnected()) {
            showError("云台设备已连接");
        } else {
            this.ip = ip;
            postReset();
            postLogs("正在连接云台设备...");
            runAsync(this::openSocket);
        }
    }

    /**
     * 给一个IP地址和端口，进行socket连接
     */
    private void openSocket() {
        // Connects with a five-second timeout, reports success, sends "!" (bytes "YF!\n") and
        // starts readLoop on the single-thread executor, which keeps that thread busy until the
        // socket closes. ConnectException is a SocketException, so it is matched inside the first
        // branch. A timeout is a SocketTimeoutException, which is an IOException, so it lands in
        // the last branch. Every failure goes through closeWithError.
        try {
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(ip, SOCKET_PORT);
            socket.connect(socketAddress, 5000); //连接超时5秒

            runOnMain(this::onSocketConnected);
            sendCommand(cmdSync);
            runSerial(this::readLoop);
        } catch (SocketException e) {
            if ("Network is unreachable".equals(e.getMessage())) {
                closeWithError("建立Socket连接失败，请检查网络");
            } else if (e instanceof ConnectException) {
                closeWithError("建立Socket连接失败，请检查手机和云台设备是否处于同一局域网");
            } else {
                closeWithError("建立Socket连接失败,原因：" + e.getMessage());
            }

        } catch (MalformedURLException e) {
            closeWithError("IP地址错误，无法解析");
        } catch (IOException e) {
            if (e instanceof UnknownHostException) {
                closeWithError("IP地址错误，请检查手机和云台设备是否处于同一局域网");
            } else {
                if ("connect timed out".equals(e.getMessage())) {
                    closeWithError("云台设备连接超时，请重试");
                } else {
                    closeWithError("连接不上云台设备，请检查手机和云台设备是否处于同一局域网");
                }
            }
        }
    }


    private void onSocketConnected() {
        getListener().reportResult(true, "云台设备连接成功");
    }

    /**
     * 在主线程中执行关联的runnable；release 之后才轮到的不再执行
     */
    private void runOnMain(Runnable runnable) {
        // The check is repeated inside the posted task because release may clear the listener
        // between posting and running; helpers such as showLogs and resetUi call getListener()
        // without a check of their own.
        if (hasListener()) {
            mainHandler.post(() -> {
                if (hasListener()) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * 在子线程中执行关联的runnable
     */
    private void runAsync(Runnable runnable) {
        // A new pool is created when none exists or after release shut it down, so the manager
        // works again after release.
        if (cachedExecutor == null || cachedExecutor.isShutdown()) {
            cachedExecutor = Executors.newCachedThreadPool();
        }
        cachedExecutor.execute(runnable);
    }

    /**
     * 在单一线程中执行关联的runnable，可做同步
     */
    private void runSerial(Runnable runnable) {
        // A single thread allows only one readLoop at a time; a loop started for a new socket
        // waits until the previous loop returns.
        if (singleExecutor == null || singleExecutor.isShutdown()) {
            singleExecutor = Executors.newSingleThreadExecutor();
        }
        singleExecutor.execute(runnable);
    }

    private void logSend(String host, String msg) {
        postLogs("发送数据->" + host + "：" + msg.replace("\n", ""));
    }

    private void logCloud(String msg) {
        logSend("云台", msg);
    }

    private void logWebSocket(String msg) {
        logSend("WebSocket", msg);
    }

    /**
     * 向云台传递角度
     */
    private void sendAngleValue(String angleValue) {
        String pairValue = formatPair("0", angleValue);
        sendCommand(pairValue);
    }

    /**
     * 向云台写入复位指令
     */
    private void sendResetCmd() {
        sendCommand(cmdUnderscore);
    }

    /**
     * For example, formatPair("0", "12.5") gives "0,12.5", which sendCommand sends as
     * "YF0,12.5\n".
     */
    private String formatPair(String x, String y) {
        return String.format(Locale.CHINESE, "%1$s,%2$s", x, y);
    }

    @Override
    public void sendCommand(String command) {
        // A null socket or an empty command sends nothing; for example, "_" goes out as "YF_\n".
        if (socket != null && !TextUtils.isEmpty(command)) {
            logCloud(command);
            sendBytes(("YF" + command + "\n").getBytes());
        }
    }

    /**
     * 发送的数据不加YF前缀
     */
    private void sendRawData(String data) {
        // Used for server "data" payloads, which are written as received, with no prefix and no
        // newline added.
        if (socket != null && !TextUtils.isEmpty(data)) {
            logCloud(data);
            sendBytes(data.getBytes());
        }
    }

    /**
     * Each write runs on the pool, so callers such as the read thread or a WebSocket callback do
     * not block on the socket; if the socket is already closed, it only logs.
     */
    private void sendBytes(byte[] data) {
        if (isDeviceConnected()) {
            runAsync(() -> writeBytes(data));
        } else {
            postLogs("云台设备已断开连接");
        }
    }

    /**
     * A failed write closes the socket, which also makes the blocked readLoop end with an
     * IOException and report a read failure.
     */
    private void writeBytes(byte[] data) {
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            closeSocket();
            postLogs("发送数据失败，原因：" + e.getMessage());
        }
    }

    /**
     * 全程阻塞读取云台数据，如果想停止，需要断开连接
     */
    private void readLoop() {
        // Reads newline-terminated lines until the device closes the stream (readLine returns null
        // and the loop ends quietly) or an error occurs, which closes the socket and reports
        // failure. handleLine runs on this same thread, so slow work there delays reading.
        try {
            InputStream inputStream = socket.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                handleLine(line);
            }
        } catch (IOException e) {
            closeSocket();
            runOnMain(() -> reportReadError(e));
        }
    }

    private void reportReadError(IOException e) {
        getListener().reportResult(false, "读取云台数据失败，原因：" + e.getMessage());
    }

    /**
     * Order matters: "AT#" is tested before the plain "A" prefix, because an "AT#" line would
     * otherwise be parsed as an angle and fail in parseDouble.
     */
    private void handleLine(String line) {
        if (!TextUtils.isEmpty(line)) {
            postLogs("接收云台数据："+line);
        }
        if (line.startsWith("AT#")) {//拍摄下一张照片
            // While a session is open, the line is forwarded to the server untouched. Otherwise
            // adjustTimes decides: 0 means the level was accepted and a photo is taken, and any
            // other value repeats the angle reading with "@".
            if (isServerConnected()) {
                session.sendCmdAsync(line);
            } else {
                postLogs("接收云台数据adjustTimes：" + adjustTimes);
                if (adjustTimes == 0) {
                    fetchPhoto();
                } else {
                    sendCommand(cmdAt);
                }
            }

        } else if (line.startsWith("A")) {//角度
            if (angleSamples == null) {
                angleSamples = new ArrayList<>();
            }
            if (angleSamples.size() < 5) {
                // For example, "A12.5" yields 12.5. Once five samples are held, each further "A"
                // line adds nothing and sends "*" instead.
                String angle = (line.substring(1));//去掉头字母，即为角度
                double rotateAngle = Double.parseDouble(angle);
                angleSamples.add(rotateAngle);
            } else {
                sendCommand(cmdStar);
            }
        } else if ("ReadyforCmd!".equals(line)) {
            sendCommand(cmdSync);
        } else if ("!".equals(line)) {
            postLogs("云台设备准备完成，可以开始工作");
        } else if ("*".equals(line) && angleSamples != null && !angleSamples.isEmpty()) {//上传角度值的平均值
            // Example: samples 40, 60, 50, 45 and 55 average to 50, which is not below 50, so
            // adjustTimes goes from 0 to 1 and the next "AT#" re-reads. After three such rounds, a
            // fourth out-of-band average resets it to 0 and measuring proceeds anyway. Either way,
            // the average is sent as "0,<average>".
            double angleValue = 0;
            for (Double angle : angleSamples) {
                angleValue += angle;
            }
            angleValue = angleValue / angleSamples.size();
            if (Math.abs(angleValue) < 50) {
                adjustTimes = 0;
            } else if (adjustTimes < 3) {
                adjustTimes++;
            } else {
                adjustTimes = 0;
            }
            angleSamples.clear();
            postLogs("发送调整角度：" + angleValue);
            sendAngleValue(String.valueOf(angleValue));
        } else if (line.startsWith("D=")) {
            // "D=" lines are forwarded only while a session is connected and are dropped
            // otherwise.
            if (isServerConnected()) {
                session.sendCmdAsync(line);
            }
        }


    }

    @Override
    public boolean isServerConnected() {
        return session != null && session.isConnected();
    }

    /**
     * 启动WebSocket任务，后续回调执行
     */
    @Override
    public void connectServer(String mac, String token, String taskId) {
        // Refuses while a measuring run is active. Otherwise it stores the values for uploadSketch
        // and later calls and builds the session on the pool; postOssUrl calls this after clearing
        // adjusting.
        if (adjusting) {
            showError("正在量房中....");
        } else {
            this.mac = mac;
            this.token = token;
            this.taskId = taskId;

            postReset();
            runAsync(() -> createSession(mac, token, taskId));
        }
    }

    /**
     * An already connected session is kept; otherwise a fresh session replaces the old one, whose
     * scheduler was shut down when it closed.
     */
    private void createSession(String mac, String token, String taskId) {
        if (!isServerConnected()) {
            session = new CloudWebSocketSession();
            session.connect(mac, token, taskId);
        }
    }

    /**
     * Wraps one WebSocket connection plus a single-thread scheduler for pings. The scheduler is
     * shut down when the socket closes or fails to open, so a session is single-use and
     * createSession makes a new one.
     */
    private class CloudWebSocketSession {
        private ScheduledExecutorService scheduler;
        private WebSocketConnection webSocket;
        private String mac, token, taskId;
        public CloudWebSocketSession() {
            webSocket = new WebSocketConnection();
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        /**
         * All three values are validated before being stored because sendInit and sendCmd put them
         * into every message, with the MAC as sender and the task id as recipient. The connection
         * result arrives through the handler callbacks.
         */
        public void connect(String mac, String token, String taskId) {
            if (TextUtils.isEmpty(mac)) {
                showError("MAC地址为空，请扫码获取MAC地址");
                return;
            }
            if (TextUtils.isEmpty(token)) {
                showError("token地址为空，请重新创建任务");
                return;
            }
            if (TextUtils.isEmpty(taskId)) {
                showError("taskId地址为空，请重新创建任务");
                return;
            }
            this.mac = mac;
            this.token = token;
            this.taskId = taskId;
            try {
                postLogs("\n***正在连接服务端***");
                webSocket.connect(YfApplication.getResString(R.string.url_cloud_socket), new WebSocketHandler() {
                    @Override
                    public void onOpen() {//不建议执行耗时操作
                        // The listener is told on the main thread, and the init message is built
                        // and sent on the pool, keeping this callback short.
                        runOnMain(this::reportConnected);
                        sendInitAsync();
                    }

                    private void reportConnected() {
                        getListener().reportStatus(true, "***服务端连接成功***");
                    }

                    @Override
                    public void onTextMessage(String payload) {//不建议执行耗时操作
                        onTextReceived(payload);
                    }

                    @Override
                    public void onClose(int code, String reason) {
                        // Stops heartbeats for good; this session is never reopened.
                        scheduler.shutdown();
                        runOnMain(() -> reportDisconnected(reason));
                    }

                    private void reportDisconnected(String reason) {
                        getListener().reportStatus(false, "***服务端连接失败，原因：+" + reason + "***");
                    }
                });
            } catch (WebSocketException e) {
                scheduler.shutdown();
                runOnMain(() -> reportConnectError(e));
            }
        }

        private void reportConnectError(WebSocketException e) {
            getListener().reportStatus(false, "***服务端连接失败，原因：+" + e.getMessage() + "***");
        }

        /**
         * Parsing and any write to the device happen on the pool, off the WebSocket callback
         * thread.
         */
        private void onTextReceived(String payload) {
            runAsync(() -> handleServerText(payload));
        }

        /**
         * "pong" is only logged. Other payloads are JSON: a "config" object with "hb" 1 starts
         * pings, where an "hbInterval" of 0 means 90 seconds and any other n means n + 7 (for
         * example, 30 gives 37). A "data" string is written to the device raw. Parse failures are
         * only logged.
         */
        private void handleServerText(String payload) {
            if ("pong".equals(payload)) {
                postLogs("websocket心跳：" + payload);
            } else {
                postLogs("接收webscoket数据：" + payload);
                try {
                    JSONObject json = new JSONObject(payload);
                    if (json.has("config")) {
                        JSONObject config = json.getJSONObject("config");
                        int hb = config.getInt("hb");
                        int time = config.getInt("hbInterval");
                        if (hb == 1) {
                            if (time == 0) {
                                time = 90;
                            } else {
                                time = time + 7;
                            }
                            startHeartbeat(time);
                        }
                    } else if (json.has("data")) {
                        String data = json.getString("data");
                        sendRawData(data);
                    }
                } catch (JSONException e) {
                    postLogs("WebSocket数据解析失败");
                }
            }
        }


        /**
         * Builds the JSON envelope for every outgoing message. The timestamp is the first ten
         * digits of the millisecond clock, i.e. seconds while that clock has 13 digits
         * (1234567890123 gives 1234567890), the sequence is the full millisecond value, and the
         * nonce is nine random characters. Returns null on a JSON error, which callers check.
         */
        private String buildMessage(String action, String from, String to, String token, String command) {
            String messageData = null;
            try {
                String timeMills = String.valueOf(System.currentTimeMillis());
                String timeStamp = timeMills.substring(0, 10);

                JSONObject json = new JSONObject();
                json.put("action", action);
                json.put("version", VERSION);
                json.put("timestamp", timeStamp);
                json.put("sequence", timeMills);
                json.put("appid", appId);
                json.put("appsecret", appSecret);
                json.put("token", token);
                json.put("nonce", AppUtils.randomString(9));
                JSONObject msg = new JSONObject();
                msg.put("from", from);
                msg.put("to", to);
                msg.put("data", command);
                json.put("msg", msg);

                messageData = json.toString();
            } catch (JSONException e) {
            }
            return messageData;
        }


        /**
         * The first ping goes out at once (delay 0), then one every time seconds; each tick sends
         * "ping" only while connected.
         */
        private void startHeartbeat(int time) {
            scheduler.scheduleAtFixedRate(this::sendPing, 0, time, TimeUnit.SECONDS);
        }

        private void sendPing() {
            if (isConnected()) {
                sendText("ping");
            }
        }


        private void sendInitAsync() {
            runAsync(this::sendInit);
        }

        /**
         * First message after the socket opens: action "init" with a fixed data text, from the MAC
         * to the task id.
         */
        private void sendInit() {
            String message = buildMessage("init", mac, taskId, token, "命令");
            if (message == null) {
                postLogs("创建消息失败");
            } else {
                logWebSocket(message);
                sendText(message);
            }
        }

        private void sendCmdAsync(String command) {
            runAsync(() -> sendCmd(command));
        }

        /**
         * Device lines ("AT#", "D=") travel as the data of an action "cmd" message.
         */
        private void sendCmd(String content) {
            String message = buildMessage("cmd", mac, taskId, token, content);
            if (message == null) {
                postLogs("创建WebSocket消息失败");
            } else {
                logWebSocket(message);
                sendText(message);
            }
        }

        /**
         * 该方法可能会被多线程调用
         */
        private void sendText(String content) {
            // Messages sent while the socket is down are dropped, not queued.
            if (webSocket.isConnected()) {
                webSocket.sendTextMessage(content);
            }
        }

        /**
         * Disconnects if open and stops the scheduler; used by release and by sendAdjustCommand
         * before a new measuring run.
         */
        private void closeSession() {
            if (webSocket.isConnected()) {
                webSocket.disconnect();
            }
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
            }
        }

        private boolean isConnected() {
            return webSocket.isConnected();
        }


    }

    /**
     * Sent as "version" in every WebSocket message.
     */
    public static final int VERSION = 1;


    /**
     * This class makes every call on the listener through runOnMain, so implementations run on the
     * main thread and receive nothing after release. onIp, onToken and onTaskId receive each value
     * as the chain produces it; reportResult covers the device socket and reportStatus the
     * WebSocket.
     */
    public interface CloudDeviceListener {
        void onIp(String ip);//回调获取到的ip地址相关，在主线程中执行

        void reportStatus(boolean success, String msg);

        void reportResult(boolean success, String msg);

        void showAlert(String msg);

        void onToken(String token);

        void onTaskId(String taskId);

        void showLog(String info);

        void resetView();

        void clearState();

        void onAdjustStart();//开始调整校准
    }
}
