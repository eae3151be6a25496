package com.renlalio.cloudlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Uploads a customer's room files in the background. While it is connected and uploading, the
 * room lists on disk change under the screens, so RoomListStore rereads them.
 */
public class NetWorkListenerService extends Service {

    /** The service is running (CustomerUploader starts no second upload meanwhile). */
    public static boolean isRunning;
    /** The service is connected and writing the room lists. */
    public static boolean isConnected;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
