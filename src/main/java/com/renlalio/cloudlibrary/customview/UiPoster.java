/*
 * A static helper that runs Runnables on one shared handler after a delay, 16 ms by default; it
 * cannot be instantiated.
 */
package com.renlalio.cloudlibrary.customview;

import android.os.Handler;
import android.os.Message;

public class UiPoster {

    private static final int WHAT_RUN = 1000;

    /**
     * Created with no Looper argument when the class initializes, so it serves the thread that
     * first uses UiPoster.
     */
    private final static Handler handler = new PosterHandler();

    public final static int FRAME_DELAY_MS = 16;

    // Should never create this object
    private UiPoster() {
        throw new UnsupportedOperationException();
    }

    /**
     * Same as postDelayed with FRAME_DELAY_MS.
     */
    public static void post(Runnable runnable) {
        Message message = new Message();
        message.what = WHAT_RUN;
        message.obj = runnable;
        handler.sendMessageDelayed(message, FRAME_DELAY_MS);
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        Message message = new Message();
        message.what = WHAT_RUN;
        message.obj = runnable;
        handler.sendMessageDelayed(message, delayMs);
    }

    private static class PosterHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_RUN) {
                // A message carrying a null runnable is dropped without error.
                if (msg.obj != null) {
                    Runnable runnable = (Runnable) msg.obj;
                    runnable.run();
                }
            }
        }
    }
}
