/*
 * Static helpers with no shared state, used across the screens. The one chain among them is
 * readFileChars, which reads through readTextWithLock and whose chars xorCharsToString decodes
 * from the old project format; readTextWithLockInDir is the same read by directory and name.
 * readTextWithLock waits for a shared lock, so it can run while this or another process writes the
 * file.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.renlalio.common.utils.DateUtils;
import com.renlalio.common.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Business helpers shared by the screens: build channel, private broadcasts, locked file reads,
 * file names, view hit tests and the pick-and-crop intent.
 */
public class BusinessHelper {

    /** Odd version codes are beta builds. */
    public static boolean isOddBuildVersion(Context context) {
        // Example: version code 41 gives 41 % 2 == 1 and so true, while 42 gives false. An unknown
        // package also gives false.
        try {
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return code % 2 == 1;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A broadcast only receivers holding the brand's private permission get. */
    public static void sendProtectedBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent, AppConfig.getBrandPrivatePermission(context));
    }

    public static String readTextWithLockInDir(String dir, String name) {
        return readTextWithLock(new File(dir, name).getPath());
    }

    /**
     * Reads a text file under a shared lock, so that it is not read half written. null when the
     * file is missing or cannot be read.
     */
    public static String readTextWithLock(String path) {
        File file = new File(path);
        // Directories and missing paths return null without opening anything.
        if (!file.isFile()) {
            return null;
        }
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                FileChannel channel = raf.getChannel();
                FileLock lock = null;
                // Up to 21 tries. Each OverlappingFileLockException while ct is above zero sleeps
                // 100 ms, so after 20 sleeps, about two seconds, the read gives up with the
                // IOException below.
                for (int ct = 20; lock == null; ct--) {
                    try {
                        // A shared lock over the whole file: readers in other processes may hold
                        // it at the same time, and the call waits while another process holds an
                        // exclusive lock.
                        lock = channel.lock(0L, Long.MAX_VALUE, true);
                    } catch (OverlappingFileLockException e) {
                        // This process writes the file (RoomListStore's lock): wait and retry, as the writer does.
                        if (ct == 0) {
                            throw new IOException("locked by this process: " + path);
                        }
                        Thread.sleep(100);
                    }
                }
                try {
                    // The whole file is read into one array sized from its length while the lock
                    // is held.
                    byte[] data = new byte[(int) raf.length()];
                    raf.readFully(data);
                    return new String(data, "UTF-8");
                } finally {
                    // The lock is released before the file is closed, on success or failure.
                    lock.release();
                }
            } finally {
                raf.close();
            }
        } catch (IOException | InterruptedException e) {
            // Every failure, including a lock timeout or an interrupted sleep, is logged and
            // turned into null.
            LogUtils.logError("readTextWithLock", e.getMessage());
            return null;
        }
    }

    /** A new photo's file name from the current time. */
    public static String createPhotoFileName() {
        return DateUtils.currentCompactDateTime() + ".jpg";
    }

    /** A new voice note's file name from the current time. */
    public static String generateAudioFileName() {
        return DateUtils.currentCompactDateTime() + ".amr";
    }

    public static boolean isJellyBeanMr2OrLater() {
        // API level 18 or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /** Whether a point in screen coordinates lies on the view. */
    public static boolean isPointInView(Point rawXY, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Both edges are inclusive: a view at (100, 200) sized 50x30 covers x from 100 to 150 and
        // y from 200 to 230.
        return rawXY.x >= location[0] && rawXY.x <= location[0] + view.getWidth()
                && rawXY.y >= location[1] && rawXY.y <= location[1] + view.getHeight();
    }

    /** Picks a picture from the gallery and crops it to width x height into out. */
    public static void startPickImageActivity(Activity activity, Uri out, int width, int height,
                                              int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        // The crop aspect is fixed at 1:1, whatever width and height are.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        // With return-data false, the cropped picture is written to out instead of coming back in
        // the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out);
        // Lets the picking app write to out.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Key of the old project format's encoding: each character of the file's UTF-8 text is XORed
     * with the key's characters in turn.
     */
    public static final String OLD_PROJECT_KEY = "MDataXtd2";

    /** The characters of a UTF-8 text file. */
    public static char[] readFileChars(String path) throws FileNotFoundException {
        // Any null from readTextWithLock (a missing file, a read error or a lock timeout) becomes
        // a FileNotFoundException.
        String text = readTextWithLock(path);
        if (text == null) {
            throw new FileNotFoundException(path);
        }
        return text.toCharArray();
    }

    /** Decodes (and, applied again, encodes) the old project format with OLD_PROJECT_KEY. */
    public static String xorCharsToString(char[] chars) {
        char[] text = new char[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // For a key of length k, char i uses key char i % k; with k = 9, char 10 uses key char
            // 1. XOR with the same key undoes itself, so the output has the input's length and an
            // empty array gives an empty string.
            text[i] = (char) (chars[i] ^ OLD_PROJECT_KEY.charAt(i % OLD_PROJECT_KEY.length()));
        }
        return new String(text);
    }
}
