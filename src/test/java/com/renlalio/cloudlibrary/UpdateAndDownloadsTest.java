/*
 * Robolectric tests that drive the app's update check, update screen, background apk service,
 * magazine download, web shell and the two downloader classes against a local server. Before every
 * test, setUp empties the server's update folder and writes a fresh magazine zip there, so no
 * offered version carries over between tests. offer must run before the check that should find the
 * version it writes. Each test clicks through real activities or services, waits for the
 * background work to end, and then compares the downloaded bytes with the source bytes.
 */
package com.renlalio.cloudlibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.businessutil.AppUpdateHelper;
import com.renlalio.cloudlibrary.dao.SettingsStore;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.service.DownloadAppService;
import com.renlalio.common.AppConfigUtil;
import com.renlalio.common.AutoupdateActivity;
import com.renlalio.common.FileDownloader;
import com.renlalio.common.PrefSettingsActivity;
import com.renlalio.common.WebActivity;
import com.renlalio.common.WebScriptObject;
import com.renlalio.common.utils.DownloadManager;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.ZipUtils;
import com.renlalio.stub.server.MakerServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Against the maker's-server stand-in: update check and screen, apk, magazine, web shell. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndDownloadsTest {

    /** A real apk (versionName 1.0.2): the resource package the build makes. */
    private static final File APK = new File("target/resources.ap_");

    private Application app;
    /**
     * The folder the server answers update requests from; offer writes the apk and its properties
     * into it.
     */
    private File channel;
    /**
     * The zip bytes written to the server in setUp, kept so tests can compare downloads and
     * unzipped files with them.
     */
    private byte[] magazine;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granting these up front lets storage and network checks pass without a permission prompt
        // that the tests would have to answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        File data = MakerServer.shared().dataDir();
        channel = new File(data, "app");
        // Deleting and recreating the folder leaves it with no offered version, which
        // checkReportsLatestVersionOrFailure relies on for its first, failing check.
        FileUtils.deleteRecursive(channel.getPath());
        channel.mkdirs();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            // 60000 random bytes barely shrink under deflate, so the zip stays large enough that a
            // half-way split lands inside real data; the fixed seed 7 makes the bytes the same on
            // every run.
            byte[] page = new byte[60000];
            new Random(7).nextBytes(page);
            out.write(page);
        }
        // The bytes are read only after the try block has closed the ZipOutputStream, because
        // closing writes the central directory; reading inside the block would give a zip that
        // cannot be opened.
        magazine = zip.toByteArray();
        new File(data, "magazine").mkdirs();
        Files.write(new File(data, "magazine/magazine.zip").toPath(), magazine);
    }

    /**
     * Files.copy throws if the target already exists, so each version can be offered only once per
     * test; the properties text replaces any earlier one.
     */
    private void offer(String version, String release) throws Exception {
        Files.copy(APK.toPath(), new File(channel, version + ".apk").toPath());
        Files.write(new File(channel, "release.properties").toPath(), release.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void meTabCheckOpensTheUpdateScreenWhichDownloadsAndInstalls() throws Exception {
        // The desc line is the text the update screen is later expected to show in labelDesc.
        offer("1.0.10", "desc=修复若干问题\nclass=1\nisforce=3\n");
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // The login intent is taken off the queue so the next getNextStartedActivity returns the
        // update screen rather than the login screen.
        shadowOf(home).getNextStartedActivity(); // the login screen: no one is logged in
        home.findViewById(R.id.tab_me).performClick();
        // Running the main looper lets the tab switch finish, so the version row is shown before
        // it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.rl_version).performClick();
        assertTrue(shadowOf(home).getNextStartedService().getBooleanExtra("isStop", false));
        Intent[] started = new Intent[1];
        // A one-element array holds the intent because the lambda cannot assign a local; the wait
        // ends once the check has started an activity.
        ServerData.await(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(AutoupdateActivity.class.getName(), started[0].getComponent().getClassName());

        // The update screen is built from the started intent so that it receives the extras the
        // check put there.
        ActivityController<AutoupdateActivity> controller = Robolectric.buildActivity(AutoupdateActivity.class, started[0]).setup();
        AutoupdateActivity update = controller.get();
        assertEquals("修复若干问题", ((TextView) update.findViewById(R.id.labelDesc)).getText().toString());
        assertFalse(update.findViewById(R.id.update_cancel).isEnabled());
        // Once the network is mobile data, the OK press brings up a confirm dialog instead of
        // starting the download straight away.
        ServerData.onMobileData();
        update.findViewById(R.id.update_ok).performClick();
        // not on Wi-Fi: confirm the mobile-data download
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the user leaves the screen while the download runs and comes back after it has finished
        ServerData.idle();
        // The screen is paused while the download runs, so the finished download has to be picked
        // up again on resume.
        controller.pause();
        File apk = new File(update.getExternalCacheDir(), "1.0.10.apk");
        // Matching length alone is not enough: the wait also needs the .tmp file to be gone before
        // the apk counts as complete.
        ServerData.await(() -> apk.length() == APK.length() && !new File(apk + ".tmp").exists());
        ServerData.settle();
        controller.resume();
        ViewGroup screen = update.findViewById(android.R.id.content);
        // The install button appears only after the resumed screen has noticed the finished file.
        ServerData.await(() -> find(screen, "立即安装") != null);
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apk.toPath()));

        find(screen, "立即安装").performClick();
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content scheme means the installer receives a content URI, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertTrue(update.isFinishing());
    }

    @Test
    public void checkReportsLatestVersionOrFailure() throws Exception {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        shadowOf(home).getNextStartedActivity(); // the login screen: no one is logged in
        // No version is offered yet, so the check reports its failure text.
        assertEquals(app.getString(R.string.common_get_online_version_info_fail), checkResult(home));
        // 1.0.2 equals the versionName of the apk under test, so the check reports that the
        // version is the latest and opens no update screen.
        offer("1.0.2", "desc=\n");
        assertEquals(app.getString(R.string.common_your_version_is_lastest), checkResult(home));
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    /**
     * Starting the check shows a popup whose waiting text first reads the checking string; the
     * helper waits until that text changes and returns the final message.
     */
    private String checkResult(HomepageActivity home) throws Exception {
        AppUpdateHelper.startDownload(home, home.findViewById(R.id.homepage_content));
        TextView text = shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.waiting_dialog_text);
        String checking = app.getString(R.string.common_check_version_info);
        ServerData.await(() -> !checking.equals(text.getText().toString()));
        return text.getText().toString();
    }

    @Test
    public void versionsCompareByNumber() {
        // Setting versionName to 1.10 shows that parts compare as numbers: 1.10 is at least 1.9,
        // because 10 > 9, although "1.10" sorts before "1.9" as a string. 1.10.0 counts as equal,
        // while 1.10.1 and 2 are newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        assertTrue(AppConfigUtil.isVersionAtLeast(app, "1.9"));
        assertTrue(AppConfigUtil.isVersionAtLeast(app, "1.10.0"));
        assertFalse(AppConfigUtil.isVersionAtLeast(app, "1.10.1"));
        assertFalse(AppConfigUtil.isVersionAtLeast(app, "2"));
    }

    @Test
    public void backgroundServiceDownloadsTheNewerApkOnce() throws Exception {
        // With 1.0.1 installed, the offered 1.0.2 is newer, so the service has something to
        // download.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.1";
        offer("1.0.2", "desc=\n");
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        AppUpdateHelper.startDownloadService(home);
        Intent intent = shadowOf(home).getNextStartedService();
        // The service is built from the intent that startDownloadService sent, then created and
        // given one start command; the test then waits for it to stop itself.
        DownloadAppService service = Robolectric.buildService(DownloadAppService.class, intent)
                .create().startCommand(0, 1).get();
        ServerData.await(() -> shadowOf(service).isStoppedBySelf());
        File apk = new File(service.getExternalFilesDir("apk"), "1.0.2.apk");
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(apk.toPath()));
        // The progress saved in apk.json is what isApkValid checks against the file on disk and
        // the version.
        Map<String, String> progress = SettingsStore.loadSettingsFile("apk.json");
        assertTrue(AppUpdateHelper.isApkValid(app, progress, apk.getPath(), "1.0.2"));
        assertTrue(apk.isFile());
    }

    @Test
    public void magazineDownloadResumesFromSavedProgressAndUnzips() throws Exception {
        String url = app.getString(R.string.url_magazine);
        String toPath = StoragePaths.getMagazineFilePath(url, app);
        // an earlier download paused after the first half and saved its progress
        int half = magazine.length / 2;
        Files.write(new File(toPath).toPath(), Arrays.copyOf(magazine, half));
        Map<String, String> paused = new HashMap<>();
        // The saved offset is stored under key "1"; for a zip of N bytes it holds N / 2 rounded
        // down, which is the number of bytes already on disk.
        paused.put("1", String.valueOf(half));
        SettingsStore.mergeSettings(paused, app);

        // Passing the loaded settings makes the downloader resume from the saved offset instead of
        // starting again.
        DownloadManager downloader = new DownloadManager(url, toPath, SettingsStore.loadSettings(app));
        downloader.startThreaded(new DownloadManager.Listener() {
            @Override
            public void onSuccess(Map<String, String> setting) {
                // Merging the final progress into the settings is what makes isDownloadComplete
                // return true for the wait below.
                SettingsStore.mergeSettings(setting, app);
            }
        });
        downloader.getProgress(); // the row reads the ring right after the start (updateDownloadState)
        ServerData.await(() -> SettingsStore.isDownloadComplete(app));
        // Full equality shows that the first half was kept and the second half was written at the
        // right offset.
        assertArrayEquals(magazine, Files.readAllBytes(new File(toPath).toPath()));
        ZipUtils.unzip(toPath, StoragePaths.getMagazineDirectory(app));
        // The single entry unzips to its original 60000 bytes.
        assertEquals(60000, new File(StoragePaths.getMagazineDirectory(app), "index.html").length());
    }

    @Test
    public void webShellOpensItsSetUrlAndKeepsDownloads() throws Exception {
        Bundle keyPrefs = new Bundle();
        // The bundle maps the preference key to the id of the edit box that holds its value.
        keyPrefs.putInt("pref_url", R.id.pref_url);
        PrefSettingsActivity settings = Robolectric.buildActivity(PrefSettingsActivity.class,
                new Intent(app, PrefSettingsActivity.class).putExtra("keyPrefs", keyPrefs)).setup().get();
        ((EditText) settings.findViewById(R.id.pref_url)).setText("127.0.0.1:18090/magazine/index.html");
        find(settings.findViewById(android.R.id.content), "保存").performClick();
        assertTrue(settings.isFinishing());

        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.startActivityByName(ActivityRoutes.webviewActivity, new Intent());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:18090/magazine/index.html", shadowOf(view).getLastLoadedUrl());
        // The first load is completed so that the following callbacks run on a page that has
        // already finished once.
        shadowOf(view).performSuccessfulPageLoadClientCallbacks();
        // a page that starts again before it finishes (a redirect) leaves no timeout timer running
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Each onPageStarted sets up a timeout timer; the first one is kept so the test can check
        // that it was cancelled.
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        Timer first = ReflectionHelpers.getField(web, "timer");
        client.onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        client.onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        // java.util.Timer throws IllegalStateException when schedule is called after cancel, so
        // this shows the replaced timer was cancelled and not left running.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));

        WebScriptObject yflib = (WebScriptObject) shadowOf(view).getJavascriptInterface("yflib");
        // On current Android versions WebView exposes only methods annotated with
        // @JavascriptInterface to page script, so each of these three needs the annotation.
        for (String method : new String[]{"downloadFile", "getLocalFile", "getHtmlContent"}) {
            assertNotNull(method, Arrays.stream(WebScriptObject.class.getMethods())
                    .filter(m -> m.getName().equals(method)).findFirst().get().getAnnotation(JavascriptInterface.class));
        }
        String remote = "http://127.0.0.1:18090/magazine/magazine.zip";
        // The first call starts a download and returns the key; once the file is saved, the named
        // callback is loaded as a javascript: URL with the key and 'ok'. The second call returns
        // the local path because the file is already kept.
        assertEquals("mag", yflib.downloadFile(remote, "mag", "onSaved"));
        ServerData.await(() -> "javascript:onSaved('mag','ok')".equals(shadowOf(view).getLastLoadedUrl()));
        String local = new File(web.getExternalFilesDir(null), "magazine.zip").getPath();
        assertEquals(local, yflib.downloadFile(remote, "mag", "onSaved"));
        assertEquals(local, yflib.getLocalFile("mag"));
        assertArrayEquals(magazine, Files.readAllBytes(new File(local).toPath()));
    }

    @Test
    public void downloadsFailOnErrorsReadUnsizedRepliesAndRestartWhenTheRangeIsIgnored() throws Exception {
        // The canonical path matches the link targets that /proc/self/fd shows, which openFiles
        // compares against.
        File dir = app.getCacheDir().getCanonicalFile();
        String[] result = new String[1];
        DownloadManager.Listener listener = new DownloadManager.Listener() {
            @Override
            public void onError(String errorMessage, Map<String, String> progress) {
                result[0] = "error";
            }

            @Override
            public void onSuccess(Map<String, String> progress) {
                result[0] = "ok";
            }
        };
        // Asking for a file the server does not have gives an error reply, which must end in
        // onError.
        String missing = app.getString(R.string.url_magazine).replace("magazine.zip", "none.zip");
        new DownloadManager(missing, new File(dir, "none.zip").getPath()).startSingle(listener);
        ServerData.idle();
        assertEquals("error", result[0]);

        byte[] big = new byte[1 << 20];
        new Random(3).nextBytes(big);
        MockWebServer server = new MockWebServer();
        // MockWebServer answers requests in the order the responses were queued. Each round holds
        // a chunked reply with no Content-Length, followed by a full 200 reply for the resumed
        // Range request. The first round serves DownloadManager and the second serves
        // FileDownloader.
        for (int i = 0; i < 2; i++) {
            server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(big), 8192)); // no length
            server.enqueue(new MockResponse().setBody(new Buffer().write(big))); // 200 to a Range request
        }
        String url = server.url("/big.bin").toString();
        File to = new File(dir, "big.bin");
        new DownloadManager(url, to.getPath()).startSingle(listener);
        ServerData.idle();
        assertEquals("ok", result[0]);
        assertArrayEquals(big, Files.readAllBytes(to.toPath()));
        // With 1000 bytes on disk and 1000 saved as progress, the download asks for a range but
        // gets a full 200. The file must equal big, not 1000 + 1048576 bytes appended.
        Files.write(to.toPath(), Arrays.copyOf(big, 1000));
        new DownloadManager(url, to.getPath(), new HashMap<>(Map.of("1", "1000"))).startSingle(listener);
        ServerData.idle();
        assertArrayEquals(big, Files.readAllBytes(to.toPath()));

        FileDownloader.DownloadListener into = new FileDownloader.DownloadListener() {
            // Files land under the cache directory, so the download of /big.bin writes to `to`.
            public String getLocalRoot() {
                return dir.getPath();
            }

            public void onProgress(String file, long total, long progress) {
            }

            public boolean shouldContinue() {
                return true;
            }
        };
        assertThrows(Exception.class, () -> new FileDownloader(app, into).download(missing)); // an error reply is no file
        to.delete();
        new FileDownloader(app, into).download(url);
        assertArrayEquals(big, Files.readAllBytes(to.toPath()));
        assertEquals(0, openFiles(to + ".tmp")); // each progress save closes its file
        Files.write(to.toPath(), Arrays.copyOf(big, 1000));
        // The progress file gives the total length and 1000 as the bytes done, so this download
        // also asks for a range and gets the fourth reply, a full 200.
        Files.write(new File(to + ".tmp").toPath(), (big.length + "\n1000\n0").getBytes(StandardCharsets.UTF_8));
        new FileDownloader(app, into).download(url);
        assertArrayEquals(big, Files.readAllBytes(to.toPath()));
        server.shutdown();
    }

    /** How many of this process's open files are at path (Linux). */
    private static long openFiles(String path) throws IOException {
        // Every entry in /proc/self/fd is a link to what that descriptor has open; the stream is
        // closed by try-with-resources.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // Matching by prefix also counts files whose names start with the path. A
                    // descriptor that closes between listing and reading throws and is not
                    // counted.
                    return Files.readSymbolicLink(fd).toString().startsWith(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Walks the tree depth first and returns the first TextView, buttons included, whose text
     * equals the given text, or null if none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
