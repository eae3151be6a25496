/*
 * Helpers shared by the Robolectric tests. One group resets and seeds the shared MakerServer's
 * data folder. Another pumps the paused main looper until replies from other threads arrive. The
 * rest prepare the running application: network state, FileProvider roots, JPEG bytes and the room
 * list screen. Everything is static and acts on the one shared server and the current application,
 * so each test resets through fresh or loggedIn before seeding its own files.
 */
package com.renlalio.cloudlibrary;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.renlalio.cloudlibrary.activity.RoomListActivity;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.stub.server.MakerServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seeds the shared server stand-in's data folder and waits for replies to reach the app; with the
 * phone set-up the tests share (main looper, FileProvider roots, mobile data, pictures, room list).
 */
public class ServerData {

    /** The shared server with an empty data folder. */
    public static MakerServer fresh() throws IOException {
        MakerServer server = MakerServer.shared();
        // Deleting recursively and then recreating the folder leaves it empty, with no files from
        // earlier tests.
        delete(server.dataDir());
        server.dataDir().mkdirs();
        return server;
    }

    /** Writes a UTF-8 file under the data folder. */
    public static File write(String path, String text) throws IOException {
        File file = new File(MakerServer.shared().dataDir(), path);
        // Parents are created, so paths such as users/<account>.properties work on an empty
        // folder; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(String path) throws IOException {
        File file = new File(MakerServer.shared().dataDir(), path);
        // A missing file or a directory gives null rather than an exception.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** An account with a password, brand yf and a session token (the lines given add or override). */
    public static void user(String account, String... lines) throws IOException {
        // The token is derived from the account, so user("zhang") writes tk=token-zhang, the token
        // that loggedIn's login reply carries. Extra lines follow the defaults, so a given priv=1
        // comes after priv=4 in the file.
        StringBuilder text = new StringBuilder("password=secret\nnm=Zhang\nbrd=yf\nshopname=shop\npriv=4\ntel=139\ntk=token-" + account + "\n");
        for (String line : lines) {
            text.append(line).append('\n');
        }
        write("users/" + account + ".properties", text.toString());
    }

    /**
     * An empty data folder with the account zhang (token token-zhang), storage granted and the
     * app's session logged in to it.
     */
    public static void loggedIn() throws IOException {
        fresh();
        user("zhang");
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application's shadow; the next statement sets the session
        // by handing the user manager a login reply whose cid and tk match the account file
        // written by user.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((YfApplication) app).getUserManager().handleLoginXml("<root><body><cid>zhang</cid><nm>Zhang</nm>"
                + "<tk>token-zhang</tk><brd>yf</brd><shopname/><priv>4</priv><tel/></body></root>");
    }

    /** Runs the main looper until done holds (replies arrive from other threads), at most 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper runs before each check, so callbacks already posted are handled before
            // done is read, and done is read at least once even when it already holds.
            idle();
            if (done.call()) {
                return;
            }
            // A false check after the 10-second deadline fails the test with "timed out"; an
            // exception thrown by done propagates unchanged.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives other threads time to post their replies between rounds.
            Thread.sleep(20);
        }
    }

    /** Lets the replies in flight arrive, for checks that nothing happened. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        // The condition turns true after about 500 ms, well inside await's 10 s, so this never
        // times out; it only keeps running the looper for that long.
        await(() -> System.currentTimeMillis() > end);
    }

    /** Runs what is due on the main looper (paused under Robolectric). */
    public static void idle() {
        // Only tasks already due run; delayed ones wait until the looper's clock reaches them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * FileProvider keeps the roots it first read (one test's storage folders) for the whole JVM;
     * forgotten, the provider reads the running test's roots.
     */
    public static void forgetFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The phone on mobile data (a real network always has its type name). */
    public static void onMobileData() {
        // Connected, available, mobile type, subtype 0: once this is the active network,
        // NetworkUtils.isMobileConnected and isMobileAvailable answer true and isWifiAvailable
        // answers false.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(mobile);
    }

    /** A JPEG picture of the given size. */
    public static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes are encoded by the JVM's ImageIO, not by Android, and every pixel of a new
        // BufferedImage starts out black.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The room list screen on the customer's rooms. */
    public static RoomListActivity roomList(Customer customer) {
        // The customer travels as the "customer" extra of the starting intent; idle then runs what
        // the activity posted during setup.
        RoomListActivity activity = Robolectric.buildActivity(RoomListActivity.class,
                new Intent().putExtra("customer", customer)).setup().get();
        idle();
        return activity;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete removes a directory only when it is empty.
        file.delete();
    }
}
