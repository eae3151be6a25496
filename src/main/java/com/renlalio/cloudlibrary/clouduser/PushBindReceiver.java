/*
 * Receives the push bind result and, on success, passes the user and channel ids to the
 * application's user manager.
 */
package com.renlalio.cloudlibrary.clouduser;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.renlalio.cloudlibrary.YfApplication;

/**
 * Receives Baidu push's bind result and hands the push ids to the user session, which registers
 * them with the server once the user is logged in.
 */
public class PushBindReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
                       String requestId) {
        // Error code 0 is a successful bind; any other code is ignored here, as are appid and
        // requestId.
        if (errorCode == 0) {
            ((YfApplication) context.getApplicationContext()).getUserManager().setNotification(userId, channelId);
        }
    }

    /**
     * Unbinding needs no action here.
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }
}
