/*
 * Stand-in for the Baidu Mobile Stat SDK (com.baidu.mobstat), which no registry serves: it writes
 * the events the app records to the log instead of sending them to Baidu.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

    public static void onEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label, 1);
    }

    public static void onEvent(Context context, String eventId, String label, int acc) {
        Log.i("StatService", eventId + "/" + label + " +" + acc);
    }

    /** Starts a timed event; logged as one occurrence. */
    public static void onEventStart(Context context, String eventId, String label) {
        onEvent(context, eventId, label, 1);
    }
}
