/*
 * Creates the GlobalConfig when the application starts and hands it out on request. A failure to
 * create it is logged and leaves getGlobalConfig returning null; initialize can be called again,
 * and each success adds one to getInitCount.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Application;

import com.renlalio.common.utils.LogUtils;

/**
 * The application as the drawing part sees it: it holds the GlobalConfig (the app data store and
 * its catalogs), made when the application starts.
 */
public class GCApp extends Application {

	private GlobalConfig globalConfig = null;
	private int initCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		initialize();
	}

	/**
	 * Replaces any earlier config on success and leaves the old one in place on failure.
	 */
	public void initialize() {
		try {
			globalConfig = GlobalConfig.create(this);
			initCount++;
		} catch (Exception e) {
			LogUtils.logError("GCApp", e.getMessage());
		}
	}

	public int getInitCount() {
		return initCount;
	}

	public GlobalConfig getGlobalConfig() {
		return globalConfig;
	}
}
