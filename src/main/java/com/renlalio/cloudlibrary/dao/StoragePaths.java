/*
 * Builds every app path from getBaseDirectory, the shared storage root plus the package name. The
 * directory helper creates the named folder and its parents on each call before returning its
 * path, so callers can write into it at once. File paths are then that folder plus a file name.
 * Customer folders are only named here; just their parent folder gets created.
 */
package com.renlalio.cloudlibrary.dao;

import android.content.Context;
import android.os.Environment;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.PreferenceStore;

import java.io.File;

/**
 * Where the app keeps its files: everything lies under &lt;shared storage&gt;/&lt;package&gt;.
 * Customers' rooms lie in room/&lt;cid&gt; (temporary customers in tempclient/&lt;cid&gt;).
 */
public class StoragePaths {

    public static String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/"
                + YfApplication.getInstance().getPackageName();
    }

    private static String directory(String name) {
        File dir = new File(getBaseDirectory(), name);
        // mkdirs returns false both when the folder already exists and when it cannot be made; the
        // result is not used, and the path is returned either way.
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getRoomDirectory() {
        return directory("room");
    }

    public static String getTempClientDirectory() {
        return directory("tempclient");
    }

    /** Crash logs waiting for upload (CrashUploader). */
    public static String getCrashDirectory() {
        return directory("crash");
    }

    public static String getOrderDirectory() {
        return directory("order");
    }

    /** The folder of one customer's rooms. */
    public static String getCustomerDirectory(String cid, boolean local) {
        // Only the parent folder is created, not the cid folder itself; cid C12 with local true
        // gives the base directory plus /tempclient/C12.
        return (local ? getTempClientDirectory() : getRoomDirectory()) + "/" + cid;
    }

    /**
     * A stored resource path as an absolute one: stored paths are "/room_id/file" under the
     * customer's folder; a path already under the base directory is returned as it is.
     */
    public static String toAbsolutePath(String path, String cid, boolean local) {
        // Paths already under the base are kept; any other path is appended directly, so it must
        // begin with a slash: "/r1/a.jpg" for customer C12 becomes the room folder plus
        // /C12/r1/a.jpg.
        if (path.startsWith(getBaseDirectory())) {
            return path;
        }
        return getCustomerDirectory(cid, local) + path;
    }

    public static String getMagazineDirectory(Context context) {
        return directory("magazine");
    }

    /** Where the magazine zip at url is downloaded. */
    public static String getMagazineFilePath(String url, Context context) {
        // The file keeps the URL's last segment, so .../files/mag3.zip is saved as
        // download/mag3.zip; a URL with no slash is used whole.
        return directory("download") + "/" + url.substring(url.lastIndexOf('/') + 1);
    }

    /** The magazine download's state file. */
    public static String getMagazineJsonPath(Context context) {
        return directory("download") + "/magazine.json";
    }

    /** A named JSON settings file of the app. */
    public static String getAppJsonPath(String jsonName) {
        return directory("json") + "/" + jsonName;
    }

    /** The logged-in account's head photo. */
    public static String getHeadPhotoPath() {
        // The file name comes from the stored user name, so each account gets its own photo file.
        return directory("head") + "/" + PreferenceStore.getInstance().getStringOrDefault(PreferenceKeys.userName, "") + ".jpg";
    }

    public static String getYuntaiPhotoDirectory() {
        // A nested name; mkdirs creates yuntai and yuntai/photo together.
        return directory("yuntai/photo");
    }

    public static String getYuntaiZipDirectory() {
        return directory("yuntai/zip");
    }
}
