package com.renlalio.cloudlibrary.remote;

/**
 * Receives string replies from HttpHelper's getString, postFormString and postMultipart, or an
 * error, then onComplete.
 */
public interface StringCallback {
    void onString(String string);
    void onError(Exception e);
    void onComplete();
}
