/*
 * Loads the head photo at 200x200 through HttpHelper and delivers it once, on the main thread. The
 * anonymous callback only remembers the bitmap from onLoaded, and onComplete posts whatever it
 * holds, so without a loaded bitmap the caller gets null.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.renlalio.cloudlibrary.PreferenceKeys;
import com.renlalio.cloudlibrary.remote.BitmapCallback;
import com.renlalio.cloudlibrary.remote.HttpHelper;
import com.renlalio.common.PreferenceStore;

/**
 * Fetches the user's head photo from the server (key_url_requst_head, the account in n) and hands
 * it to the callback on the main thread: null when there is none or the request fails.
 */
public class HeadTask {

    /**
     * Passed as both the width and the height.
     */
    private static final int HEAD_SIZE = 200;

    public interface HeadCallback {
        void onHeadLoaded(Bitmap bmp);
    }

    public static void load(final HeadCallback callback) {
        PreferenceStore preferences = PreferenceStore.getInstance();
        // The user name is URL-encoded: a name "a b" is sent as n=a%20b.
        String url = preferences.getStringOrDefault(PreferenceKeys.urlRequestHead, "") + "?n="
                + Uri.encode(preferences.getStringOrDefault(PreferenceKeys.userName, ""));
        // Created on the caller's thread but tied to the main looper, so the callback always runs
        // on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        HttpHelper.loadBitmap(url, new BitmapCallback() {
            private Bitmap head;

            @Override
            public void onLoaded(Bitmap bitmap) {
                head = bitmap;
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onComplete() {
                // Copied to a final local for the posted lambda.
                final Bitmap loaded = head;
                handler.post(() -> callback.onHeadLoaded(loaded));
            }
        }, HEAD_SIZE, HEAD_SIZE);
    }
}
