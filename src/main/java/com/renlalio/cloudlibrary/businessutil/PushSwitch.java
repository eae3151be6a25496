/*
 * Starts or stops the push service on the application context. Both calls act only while the
 * SETTING_PUSH preference is true or unset; when it is false they do nothing.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;

import com.baidu.android.pushservice.PushManager;
import com.renlalio.common.PreferenceStore;

public class PushSwitch {
	public static void stopPush(Activity activity) {
		if(PreferenceStore.getInstance().getBoolean("SETTING_PUSH", true)) {
			PushManager.stopWork(activity.getApplicationContext());
		}
	}
	
	public static void startPush(Activity activity) {
		if(PreferenceStore.getInstance().getBoolean("SETTING_PUSH", true)) {
			PushManager.startWork(activity.getApplicationContext(), 0, AppConfig.getPushApiKey(activity));
			PushManager.enableLbs(activity.getApplicationContext());
		}
	}
}
