/*
 * Checks two jobs that start with HomepageActivity while zhang is logged in: uploading crash logs
 * and caching measuring tips from the server. Crash logs are written by the app's default
 * uncaught-exception handler, kept while the upload address fails, and renamed with an _ud suffix
 * once uploaded. Tips reach the CustomerCache singleton only when the whole response parses, and
 * are read here through reflection on private fields.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Application;

import com.renlalio.cloudlibrary.ServerData;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.entity.MeasureTipContent;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.FileIoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What runs once logged in: crash-log upload, measuring tips. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        ServerData.loggedIn();
    }

    @Test
    public void crashLogsAreWrittenThenUploadedAtStart() throws Exception {
        // Calling the installed default handler directly writes one crash file without ending the
        // test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), new IllegalStateException("boom"));
        final File crashDir = new File(StoragePaths.getCrashDirectory());
        final File[] written = crashDir.listFiles();
        assertEquals(1, written.length);
        // A file with too little content is added beside it; the start below deletes it even
        // though the upload fails.
        FileIoUtils.writeTextFile("too short", StoragePaths.getCrashDirectory(), "short.txt", null);

        // Port 1 on localhost refuses connections, so the first start's upload fails, and settle
        // lets that attempt finish before the checks.
        PreferenceStore.getInstance().saveString("key_url_upload_crashs", "http://127.0.0.1:1/upload_crashs");
        Robolectric.buildActivity(HomepageActivity.class).setup();
        ServerData.settle();
        assertTrue("kept while the server cannot be reached", written[0].isFile());
        assertFalse(new File(crashDir, "short.txt").exists());

        // The address from resources reaches the test server, and a successful upload renames the
        // file with an _ud suffix.
        PreferenceStore.getInstance().saveString("key_url_upload_crashs", app.getString(com.renlalio.cloudlibrary.R.string.key_url_upload_crashs));
        Robolectric.buildActivity(HomepageActivity.class).setup();
        ServerData.await(() -> new File(written[0].getPath() + "_ud").isFile());
        assertFalse(written[0].exists());
        // The server stores uploads per user and numbers them, the first as crashs/zhang/1.txt.
        String uploaded = ServerData.read("crashs/zhang/1.txt");
        assertTrue(uploaded, uploaded.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void measuringTipsAreStoredOnlyWhenEveryEntryParses() throws Exception {
        ServerData.write("measure_tips.json", "[{\"id\":1,\"catalog\":\"墙面\",\"url\":\"http://127.0.0.1:18090/tip1\",\"status\":1},"
                + "{\"id\":2,\"catalog\":\"门窗\",\"url\":\"http://127.0.0.1:18090/tip2\",\"status\":0}]");
        Robolectric.buildActivity(HomepageActivity.class).setup();
        ServerData.await(() -> tips().size() == 2);
        Field catalog = MeasureTipContent.class.getDeclaredField("catalog");
        catalog.setAccessible(true);
        assertEquals("门窗", catalog.get(tips().get(1)));

        // This entry has no url and no status; the list staying at two shows that a response with
        // an entry that doesn't parse leaves the stored tips as they were.
        ServerData.write("measure_tips.json", "[{\"id\":3,\"catalog\":\"地面\"}]");
        Robolectric.buildActivity(HomepageActivity.class).setup();
        ServerData.settle();
        assertEquals(2, tips().size());
    }

    @SuppressWarnings("unchecked")
    private static List<MeasureTipContent> tips() throws Exception {
        // measureTipContents is private, so reflection reads the singleton's current list, which
        // callers await or check by size.
        Field field = CustomerCache.class.getDeclaredField("measureTipContents");
        field.setAccessible(true);
        return (List<MeasureTipContent>) field.get(CustomerCache.getInstance());
    }
}
