/*
 * Receives the reply of HttpHelper.getJson or postFormJson as a JSONObject, or an error, then
 * onComplete.
 */
package com.renlalio.cloudlibrary.remote;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(JSONObject json);
    void onError(Exception e);
    void onComplete();
}
