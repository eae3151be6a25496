package com.renlalio.cloudlibrary;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.renlalio.stub.server.MakerServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seeds the shared server stand-in's data folder and waits for replies to reach the app. */
public class ServerData {

    /** The shared server with an empty data folder. */
    public static MakerServer fresh() throws IOException {
        MakerServer server = MakerServer.shared();
        delete(server.dataDir());
        server.dataDir().mkdirs();
        return server;
    }

    /** Writes a UTF-8 file under the data folder. */
    public static File write(String path, String text) throws IOException {
        File file = new File(MakerServer.shared().dataDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(String path) throws IOException {
        File file = new File(MakerServer.shared().dataDir(), path);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** An account with a password, brand yf and a session token (the lines given add or override). */
    public static void user(String account, String... lines) throws IOException {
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
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((YfApplication) app).getUserManager().handleLoginXml("<root><body><cid>zhang</cid><nm>Zhang</nm>"
                + "<tk>token-zhang</tk><brd>yf</brd><shopname/><priv>4</priv><tel/></body></root>");
    }

    /** Runs the main looper until done holds (replies arrive from other threads), at most 10 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the replies in flight arrive, for checks that nothing happened. */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
