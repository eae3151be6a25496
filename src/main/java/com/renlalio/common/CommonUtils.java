/*
 * Static helpers for the app: string trimming and path joining that tolerate null, file checks,
 * recursive deletion and renaming, one fixed "yyyy-MM-dd HH:mm:ss" pattern for logging, parsing
 * and formatting dates, network and Wi-Fi checks, and device details for feedback text. The only
 * shared state is logWriter. log opens it on the first call made while external storage is
 * mounted, then reuses it and flushes after each appended line. Several helpers build on one
 * another: joinPath uses isEmpty, trimRight and trimLeft, nextAvailableName probes the paths
 * joinPath builds, deletePath delegates to deleteRecursive, and buildFeedbackInfo starts from
 * getDeviceUuid.
 */
package com.renlalio.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class CommonUtils {

    /**
     * log opens this in append mode and keeps it for the life of the process; it stays null while
     * storage is unmounted or opening the file fails.
     */
    protected static PrintWriter logWriter;

    /**
     * Only log uses this; parseDate and formatDate create their own formatter with the same
     * pattern.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Only null and the zero-length string count as empty; a string of spaces does not.
     */
    public static final boolean isEmpty(String str) {
        if (str == null)
            return true;
        return str.length() == 0;
    }

    public static void log(String content) {
        String state = Environment.getExternalStorageState();

        // Without mounted external storage the line is dropped silently and logWriter is not
        // opened; read-only mounted storage counts as unmounted.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        String path = Environment.getExternalStorageDirectory()
                + "/yf_log.txt";
        if (CommonUtils.logWriter == null) {
            try {
                File f = new File(path);
                if (!f.exists())
                    f.createNewFile();
                FileWriter fw;

                fw = new FileWriter(f, true);
                CommonUtils.logWriter = new PrintWriter(fw);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Date dt = new Date();
        String dateStr = dateFormat.format(dt);
        try {
            // Each line reads "[<date> <time>] content", and flushing after every line puts it on
            // disk at once. If logWriter is still null, the resulting exception is caught and
            // printed, so log does not throw for that case.
            CommonUtils.logWriter.println("[" + dateStr + "] " + content);
            CommonUtils.logWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // Returns true whenever the system reports an active network, without asking whether that
        // network is connected.
        return cm != null && cm.getActiveNetworkInfo() != null;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // The type name must equal "WIFI" exactly and the network must report connected; any
            // other type gives false.
            if (info != null && info.getTypeName().equals("WIFI")
                    && info.isConnected())
                return true;
        }
        return false;
    }

    public static boolean isAscii(String string) {
        // getBytes uses the platform default charset, so the check runs on that encoding's bytes.
        byte[] utf8Bytes = string.getBytes();
        CharsetDecoder usasciiDecoder = Charset.forName("US-ASCII")
                .newDecoder();
        // A decoder from newDecoder reports malformed input rather than replacing it, so any byte
        // above 0x7F raises CharacterCodingException and yields false; an empty string yields
        // true.
        try {
            usasciiDecoder.decode(
                    ByteBuffer.wrap(utf8Bytes)).toString();
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    /**
     * Strips every leading occurrence of ch, e.g. trimLeft("//a", '/') gives "a"; null, "" and a
     * string made only of ch all give "".
     */
    public static final String trimLeft(String str, int ch) {
        if (str == null)
            return "";
        if (str.length() < 1)
            return "";
        while (str.length() > 0 && str.charAt(0) == ch)
            str = str.substring(1);
        return str;
    }

    public static final String trimRight(String str, int ch) {
        if (str == null)
            return "";
        int len = str.length();
        if (len < 1)
            return "";
        // Removes one char per pass while the last char equals ch, e.g. "a//" with '/' becomes "a"
        // after two passes.
        while (len > 0 && str.charAt(len - 1) == ch) {
            str = str.substring(0, len - 1);
            len--;
        }
        return str;
    }

    /**
     * Leaves exactly one slash between the parts: joinPath("/sd/", "/x") gives "/sd/x" and
     * joinPath("/", "x") gives "/x". An empty or null path comes back as is, and an empty segment
     * returns path untrimmed.
     */
    public static final String joinPath(String path, String segment) {
        if (isEmpty(path))
            return path;
        if (isEmpty(segment))
            return path;
        path = trimRight(path, '/');
        return path + "/" + trimLeft(segment, '/');
    }

    public static final String getFileName(String path) {
        if (isEmpty(path))
            return path;
        // With no '/' pos is -1, so the whole string is returned; a trailing '/' gives "".
        int pos = path.lastIndexOf('/');
        return path.substring(pos + 1);
    }

    public static int toUnsignedShort(int x) {
        // Keeps the low 16 bits: -1 becomes 65535 and 70000 becomes 4464.
        return x & 0xFFFF;
    }

    public static final boolean isDirectory(String path) {

        // Any exception, such as one from a null path, ends in false.
        try {
            File f = new File(path);
            if (f.isDirectory())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static final boolean isFileLongerThan(String filePath,
                                                 int size) {

        try {
            File f = new File(filePath);
            // Only regular files count, and the length must be strictly greater than size; missing
            // files and directories give false.
            if (f.isFile()) {
                long len = f.length();
                if (len > size) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the first prefix plus N, counting from 0, that is not an existing directory under
     * parentPath, e.g. "tmp0" then "tmp1". There is no upper bound on N.
     */
    public static final String nextAvailableName(String parentPath,
                                                 String prefix) {
        int idx = 0;
        for (;;) {
            String dir = prefix + Integer.toString(idx);
            String path = joinPath(parentPath, dir);
            File f = new File(path);
            // Only directories block a name, so an existing regular file called tmp0 still lets
            // "tmp0" be returned. With an empty parentPath, joinPath returns it unchanged, the
            // probe is the empty path, and prefix plus 0 comes back at once.
            if (!f.isDirectory()) {
                return dir;
            }
            idx++;
        }
    }

    public static void checkError(XmlNode root) throws Exception {
        // A child that root's getChild resolves for "error" becomes an exception whose message is
        // "Error=" plus that child's msg attribute; otherwise the method returns normally.
        XmlNode node = root.getChild("error");
        if (node != null) {
            final String stringError = "Error="
                    + node.getAttribute("msg");
            throw new Exception(stringError);
        }
    }

    static public boolean deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete removes only empty directories; the first failure
        // stops the walk and returns false, leaving the remaining entries in place.
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                if (deleteRecursive(new File(fileOrDirectory, children[i])) == false)
                    return false;
            }
        }
        return fileOrDirectory.delete();
    }

    static public boolean deletePath(String path) {
        File f = new File(path);
        return deleteRecursive(f);
    }

    static public Date parseDate(String str) {
        Date date = null;
        try {
            // If parsing fails for any reason, including null input, the current time is returned
            // instead of null.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
        } catch (Exception e) {
            date = new Date();
        }
        return date;
    }

    static public String formatDate(Date date) {
        // Uses the pattern parseDate reads, so the output parses back at second precision.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    static public String formatDateTime(Context context, Date date) {
        // Both parts follow the device's locale and 12/24-hour setting, joined by one space.
        String str = DateFormat.getMediumDateFormat(context).format(date);
        str += " ";
        str += DateFormat.getTimeFormat(context).format(date);
        return str;
    }

    static public boolean renameFile(String srcFilename,
                                     String desFilename) throws Exception {
        File f = new File(srcFilename);
        File newFile = new File(desFilename);
        // Failure shows only as the false return of File.renameTo; nothing here throws.
        return f.renameTo(newFile);
    }

    public static void ensureSdCardMounted() throws Exception {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new Exception("没有 sdcard 读写权限");
        }
    }

    public static void setDialogShowing(DialogInterface dlg, boolean bShowing) {
        try {
            // Writes bShowing into a field named mShowing declared in the dialog's direct
            // superclass; if the field is missing or cannot be set, nothing happens.
            Field field = dlg.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dlg, bShowing);
        } catch (Exception e) {

        }
    }

    public static String getDeviceUuid(Context context) {
        DeviceUuidFactory factory = new DeviceUuidFactory(context);
        UUID uuid = factory.getDeviceUuid();
        return uuid.toString();
    }

    public static String buildFeedbackInfo(Context context, int strResId) {
        String devId = getDeviceUuid(context);
        // Stays null if the package lookup fails, and String.format then prints "null".
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            // devId becomes the UUID, a newline, then manufacturer and model separated by a space.
            devId += '\n';
            devId += Build.MANUFACTURER;
            devId += ' ';
            devId += Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The resource string receives versionName as its first argument and devId as its second.
        return String.format(context.getResources().getString(strResId),versionName, devId);
    }

    static public String getMacAddress(String intf) {
        String str = "";
        String macSerial = null;
        try {
            // The array form runs cat directly, with intf placed in the sysfs path and no shell
            // involved.
            String[] cmd = {"cat", "/sys/class/net/" + intf + "/address"};
            Process pp = Runtime.getRuntime().exec(cmd);
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // Stops at the first line read; macSerial stays null if cat prints nothing or an
            // IOException occurs.
            for (; null != str;) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return macSerial;
    }

}
