/*
 * Holds the app's settings store and an id counter. The instance lives on the GCApp application
 * object, and getInstance, initApp and isReady reach it by casting the application context, so
 * that context has to be a GCApp.
 */
package com.renlalio.cloudlibrary.drawing;

import android.content.Context;

import com.renlalio.common.utils.LogUtils;

public final class GlobalConfig {

	private StorageBridge settings = null;
	private int counter = 0;

	private GlobalConfig(Context ctx) throws Exception {

		settings = new AppData(ctx);
		
	}

    public static boolean initApp(Context ctx) {
        GCApp gcApp = (GCApp) (ctx.getApplicationContext());
        gcApp.initialize();
        return true;
    }

    public static boolean isReady(Context ctx) {
        GCApp gcApp = (GCApp) (ctx.getApplicationContext());
        return (gcApp.getInitCount() >= 1);
    }

	public static GlobalConfig getInstance(Context ctx){
        if (ctx == null) return null;
        GCApp gcApp = (GCApp) (ctx.getApplicationContext());
        return gcApp.getGlobalConfig();
    }

	public static GlobalConfig create(Context ctx) throws Exception {

        LogUtils.logInfo("mobile-design", "creating GlobalConfig(GC)");

        return new GlobalConfig(ctx);

	}

	public StorageBridge getSettings() {

		return settings;

	}

	/**
	 * Post-increment: the first call returns 0, the next 1.
	 */
	public int nextId() {
		return counter++;
	}

}
