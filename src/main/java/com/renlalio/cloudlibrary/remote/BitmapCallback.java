/*
 * Receives HttpHelper.loadBitmap's decoded bitmap or its error, followed by onComplete.
 */
package com.renlalio.cloudlibrary.remote;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onLoaded(Bitmap bitmap);
    void onError(Exception e);
    void onComplete();
}
