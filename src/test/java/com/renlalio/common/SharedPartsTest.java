/*
 * Exercises the shared helpers that other code calls: XmlNode parsing, path lookup and writing,
 * PreferenceStore, zipping with a filter and unzipping, and failing file copies and moves. It also
 * covers Gson round trips of date types, settings read from the app's resources, and whether the
 * device id stays the same. Each test builds its input in memory or in a temporary directory. The
 * one exception is the unzip-without-target case, which works in the current directory and deletes
 * what it made.
 */
package com.renlalio.common;

import android.os.Bundle;

import com.renlalio.cloudlibrary.businessutil.AppConfig;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.ZipUtils;
import com.renlalio.common.utils.json.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The shared parts other code calls: XML, preferences, zip, files, JSON, per-build settings, device id. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    /**
     * Parses UTF-8 bytes; the broken-XML check below shows that a parse failure gives null rather
     * than an exception.
     */
    private static XmlNode parse(String xml) {
        return XmlDocuments.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void xmlReadsWritesAndBundlesNestedChildrenUnderTheirOwnNames() {
        XmlNode root = parse("<root><android><current><name>1.2</name><url>u</url></current></android></root>");
        XmlNode current = root.getChild("android/current");
        // getAttribute(null) gives the element's text, as it does for tip further down.
        assertEquals("1.2", current.getChild("name").getAttribute(null));
        // Nested elements become nested Bundles keyed by element name, and leaf elements become
        // strings.
        Bundle bundle = root.getChild("android").toBundle();
        assertEquals("u", bundle.getBundle("current").getString("url"));

        // A leading $ in a path segment creates the missing child, and the $ is not kept in its
        // name, as rereading the path android/extra/leaf shows.
        root.getChild("android/$extra/leaf").setAttribute("k", "v");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(XmlDocuments.write(root, out));
        assertEquals("v", parse(out.toString()).getChild("android/extra/leaf").getAttribute("k"));
        assertNull(parse("<broken"));

        // The count grows by one after getChild with $note, so $ adds a child; appendChild and
        // adoptChild each add one more, which gives n + 3.
        int n = root.getChildCount();
        root.getChild("$note");
        assertEquals(n + 1, root.getChildCount());
        root.appendChild(parse("<tip>t</tip>"));
        root.adoptChild(parse("<tip2/>"));
        assertEquals(n + 3, root.getChildCount());
        assertEquals("t", root.getChild("tip").getAttribute(null));
    }

    @Test
    public void preferencesKeepEachType() {
        PreferenceStore prefs = PreferenceStore.getInstance();
        // Floats come back as floats. putStrings takes alternating keys and values, here a=1 and
        // b=2, and a missing key falls back to the given default.
        prefs.putFloat("scale", 1.5f);
        assertEquals(1.5f, prefs.getFloat("scale", 0), 0f);
        prefs.putStrings("a", "1", "b", "2");
        assertEquals("2", prefs.getStringOrDefault("b", ""));
        assertEquals("x", prefs.getStringOrDefault("missing", "x"));
    }

    @Test
    public void zipLeavesOutFilteredEntriesAndUnzipsTheRest() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File src = new File(dir, "house");
        new File(src, "room1").mkdirs();
        Files.write(new File(src, "room1/a.jpg").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(src, "room1/a.thumb").toPath(), new byte[]{4});
        // The filter returns true for names to leave out, so only a.jpg goes into the zip. Entries
        // keep the source folder's own name, which is why the files land under out/house.
        String zip = ZipUtils.zipFileWithFilter(src, new File(dir, "h.zip").getPath(), "",
                name -> name.endsWith(".thumb"));
        File out = new File(dir, "out");
        ZipUtils.unzip(zip, out.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "house/room1/a.jpg").toPath()));
        assertFalse(new File(out, "house/room1/a.thumb").exists());

        assertTrue(FileUtils.deleteRecursive(src.getPath()));
        assertFalse(src.exists());

        // With a null target, unzip extracts beside the archive into a folder named after it
        // without .zip, and returns that folder's absolute path. The copy sits in the working
        // directory so the expected path is easy to build.
        File bare = new File("unzip-beside.zip");
        Files.copy(new File(zip).toPath(), bare.toPath());
        assertEquals(new File("unzip-beside").getAbsolutePath(), ZipUtils.unzip(bare.getName(), null));
        assertTrue(new File("unzip-beside/house/room1/a.jpg").isFile());
        assertTrue(bare.delete() && FileUtils.deleteRecursive("unzip-beside"));
    }

    @Test
    public void filesReportFailedCopiesAndKeepTheSource() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        File src = new File(dir, "a.txt");
        Files.write(src.toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // This is the well-known MD5 of the single character a.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", FileUtils.calculateMd5(src.getPath()));

        File out = new File(dir, "out");
        // out holds a directory named a.txt, so the copy cannot write its target and must return
        // false.
        new File(out, "a.txt").mkdirs();
        assertFalse(FileUtils.copyFile(src.getPath(), out.getPath()));
        // The destination lies under the source file itself, so the move cannot happen and the
        // source must stay in place as a file.
        FileUtils.moveFile(src.getPath(), new File(src, "sub").getPath());
        assertTrue(src.isFile());
        // A missing asset folder and a missing rename source both report false instead of
        // throwing.
        assertFalse(FileUtils.copyAssetsDir(RuntimeEnvironment.getApplication(), "no-such-asset", out.getPath()));
        assertFalse(CommonUtils.renameFile(new File(dir, "missing").getPath(), out.getPath()));
    }

    @Test
    public void jsonKeepsDatesInTheServerFormat() {
        Stamp stamp = new Stamp();
        // The 123 ms part checks that a Timestamp keeps its milliseconds through the JSON round
        // trip.
        stamp.when = new Timestamp(1700000000123L);
        stamp.day = new Date(1700000000000L);
        stamp.sqlDay = java.sql.Date.valueOf("2023-11-14");
        stamp.time = Time.valueOf("08:30:00");
        Stamp back = GsonUtils.fromJson(GsonUtils.toJson(stamp), Stamp.class);
        assertEquals(stamp.when, back.when);
        assertEquals(stamp.day, back.day);
        assertEquals(stamp.sqlDay, back.sqlDay);
        assertEquals(stamp.time, back.time);
        // An empty JSON string gives null rather than an exception.
        assertNull(GsonUtils.fromJson("", Stamp.class));
    }

    static class Stamp {
        Timestamp when;
        Date day;
        java.sql.Date sqlDay;
        Time time;
    }

    @Test
    public void perBuildSettingsComeFromResources() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // These flags and lists are read from the app's resources for this build. The room type
        // and room id arrays pair by position, so the first type must map to the first id.
        assertTrue(AppConfig.isBrandYf(context));
        assertFalse(AppConfig.isCustomCameraEnabled(context));
        assertEquals(AppConfig.getRoomTypes(context).length, AppConfig.getRoomIds(context).length);
        assertEquals(AppConfig.getRoomIds(context)[0],
                AppConfig.findRoomIdByName(context, AppConfig.getRoomTypes(context)[0]));
        assertEquals("com.renlalio.cloudlibrary.activity.LoginActivity",
                context.getString(com.renlalio.cloudlibrary.R.string.login_activity));
    }

    @Test
    public void deviceIdIsStableAcrossInstances() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Two separate factories must give the same id, so the id cannot be made fresh and random
        // for each instance.
        assertEquals(new DeviceUuidFactory(context).getDeviceUuid(), new DeviceUuidFactory(context).getDeviceUuid());
        assertEquals(CommonUtils.getDeviceUuid(context), CommonUtils.getDeviceUuid(context));
    }
}
