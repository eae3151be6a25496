/*
 * Reads and writes whole text files, given either a path or a folder plus a name, defaulting to
 * UTF-8 when no encoding is given. The public overloads only build the path and pass it to the two
 * private methods. Reading copies the file into memory through StreamUtils.copyStream. Both
 * directions log failures through LogUtils and report them as null or false instead of throwing.
 */
package com.renlalio.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;

/**
 * Whole-file text reads and writes. Reads give null when the file is missing or unreadable;
 * writes create the parent folders.
 */
public class FileIoUtils {

    public static String readTextFile(String path) {
        return readTextFile(path, null);
    }

    public static String readTextFile(String dir, String name, String encoding) {
        return readTextFile(new File(dir, name).getPath(), encoding);
    }

    private static String readTextFile(String path, String encoding) {
        File file = new File(path);
        // isFile is false both for a missing path and for a directory, so both return null before
        // any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // This overload closes the file stream, also when the read fails.
            StreamUtils.copyStream(in, out);
            // An unknown encoding name throws UnsupportedEncodingException, an IOException, so it
            // also ends in null.
            return out.toString(encoding == null ? "UTF-8" : encoding);
        } catch (IOException e) {
            LogUtils.logError("readTextFile", e.getMessage());
            return null;
        }
    }

    public static boolean writeTextFile(String text, String path) {
        return writeTextFile(text, path, null);
    }

    public static boolean writeTextFile(String text, String dir, String name, String encoding) {
        return writeTextFile(text, new File(dir, name).getPath(), encoding);
    }

    private static boolean writeTextFile(String text, String path, String encoding) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // If the folder still does not exist after mkdirs, the FileOutputStream constructor
            // throws and the method returns false.
            parent.mkdirs();
        }
        try {
            // Opening the stream replaces any existing content of the file.
            OutputStream out = new FileOutputStream(file);
            try {
                // text must not be null: the NullPointerException from getBytes is not caught.
                out.write(text.getBytes(encoding == null ? "UTF-8" : encoding));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            LogUtils.logError("writeTextFile", e.getMessage());
            return false;
        }
    }
}
