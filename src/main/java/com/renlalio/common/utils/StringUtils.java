/*
 * Looks for a folder Android/data/<packageName> under the external storage root; a missing path or
 * a plain file there gives false.
 */
package com.renlalio.common.utils;

import android.os.Environment;

import java.io.File;

/**
 * String and name helpers (the general ones live in com.renlalio.common.CommonUtils).
 */
public class StringUtils {

    /** Whether the app with this package name has its data folder on the shared storage. */
    public static boolean isAppDataDirExists(String packageName) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName);
        return dir.isDirectory();
    }
}
