/*
 * Stand-in for the Baidu Push SDK's PushManager (com.baidu.android.pushservice), which no registry
 * serves. startWork binds this device: it gives it a user id (from the API key and the package) and
 * a channel id (made once and kept), and hands them to the app's PushMessageReceiver as the bind
 * result; stopWork unbinds it the same way. No message is ever pushed.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager {

    static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

    /**
     * loginType is ignored and no server is contacted, so binding always succeeds with error code
     * 0; the real SDK registers with Baidu's service and can report a non-zero error.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences store = context.getSharedPreferences("baidu_push_stand_in", Context.MODE_PRIVATE);
        String channelId = store.getString("channel_id", null);
        if (channelId == null) {
            channelId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
            store.edit().putString("channel_id", channelId).apply();
        }
        String userId = Integer.toHexString((apiKey + "/" + context.getPackageName()).hashCode());
        deliver(context, new Intent(ACTION_RECEIVE).putExtra("method", "method_bind")
                .putExtra("app_id", apiKey).putExtra("user_id", userId).putExtra("channel_id", channelId));
    }

    public static void stopWork(Context context) {
        deliver(context, new Intent(ACTION_RECEIVE).putExtra("method", "method_unbind"));
    }

    /** Location-based push: nothing to do without a push service. */
    public static void enableLbs(Context context) {
        Log.i("PushManager", "enableLbs");
    }

    private static void deliver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        intent.putExtra("error_msg", 0).putExtra("request_id", String.valueOf(System.currentTimeMillis()));
        context.sendBroadcast(intent);
    }
}
