/*
 * Application-wide setup and shared access points. onCreate stores the single instance and builds
 * a main-thread handler. It then initialises the preference store, checks the config version,
 * starts the image loader with its default configuration and the photo gallery, and installs the
 * crash log writer. Last, it registers callbacks that keep ActivityStack in step with created and
 * destroyed activities. The static helpers read resources and post toasts through the stored
 * instance, so they work only after onCreate has run, and the user session is built lazily on the
 * first getUserManager call.
 */
package com.renlalio.cloudlibrary;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renlalio.cloudlibrary.businessutil.ConfigSettings;
import com.renlalio.cloudlibrary.businessutil.PhotoGalleryManager;
import com.renlalio.cloudlibrary.clouduser.CloudUser;
import com.renlalio.cloudlibrary.dao.StoragePaths;
import com.renlalio.cloudlibrary.drawing.GCApp;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.FileIoUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The application: sets up the preferences, the settings seed, the image loader and the activity
 * stack, and holds the session modes.
 */
public class YfApplication extends GCApp {

    /**
     * Set in onCreate. The static helpers below dereference it, so calling them before the
     * application is created throws a NullPointerException.
     */
    private static YfApplication instance;

    /** Tourist login: the token is the tourist token. */
    public static boolean touristMode;
    /** Working without the server. */
    public static boolean offlineMode;
    /** Data migration is switched off. */
    public static boolean migrateDisabled;
    public static boolean modeFlag;

    /**
     * Guards against a second install, which would capture the already-installed writer as its
     * successor and save every crash twice.
     */
    private static boolean crashLogWriterInstalled;

    /**
     * Null until getUserManager first runs.
     */
    private CloudUser userManager;
    /**
     * Bound to the main looper, so showToast can be called from any thread.
     */
    private Handler mainHandler;

    public static YfApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any setup step, so getInstance is already non-null while the steps below
        // run.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        PreferenceStore.init(this);
        ConfigSettings.checkConfigVersion(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        PhotoGalleryManager.init(this);
        // Installed after the preference and image setup, so a crash inside those steps is not
        // written to the crash directory.
        installCrashLogWriter();
        // Only creation and destruction matter here. Created activities are pushed and destroyed
        // ones removed, so the stack holds the live activities; the other callbacks do nothing.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityStack.getInstance().push(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityStack.getInstance().remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Writes each uncaught exception to StoragePaths.getCrashDirectory() as a .txt file: version,
     * system, stack trace; CrashUploader sends them to the server.
     */
    private static void installCrashLogWriter() {
        if (crashLogWriterInstalled) {
            return;
        }
        crashLogWriterInstalled = true;
        // The handler present before this one is kept and called after the log is written, so the
        // platform's usual crash handling still runs.
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            // The file holds the version name, then a line "Android <release> <model>", then the
            // stack trace. It is named after the crash time in milliseconds with a .txt suffix,
            // which the home screen's upload filter matches.
            FileIoUtils.writeTextFile(AppUtils.getVersionName(instance) + "\nAndroid " + Build.VERSION.RELEASE
                            + " " + Build.MODEL + "\n" + trace, StoragePaths.getCrashDirectory(),
                    System.currentTimeMillis() + ".txt", null);
            if (next != null) {
                next.uncaughtException(thread, error);
            }
        });
    }

    /** The logged-in user's session, created and loaded on first use. */
    public CloudUser getUserManager() {
        // Not created in onCreate: the first caller builds it and runs init, and later callers
        // share the same object.
        if (userManager == null) {
            userManager = new CloudUser();
            userManager.init(this);
        }
        return userManager;
    }

    public static String getResString(int resId) {
        // Looks the string up through the application instance, so it needs onCreate to have run.
        return instance.getString(resId);
    }

    public static void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    /** Shows a toast from any thread. */
    public static void showToast(final int resId, final int duration) {
        // Posting to the main looper means the toast appears after this method returns, even when
        // it is called on the main thread.
        instance.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, resId, duration).show();
            }
        });
    }
}
