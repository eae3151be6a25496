/*
 * Base class with empty callbacks, so callers override only the ones they need; AsyncHttpHelper
 * invokes all of them on the main thread.
 */
package com.renlalio.common.async;

/**
 * The reply of an AsyncHttpHelper request, on the main thread: onStart, then onSuccess with the
 * body of a 2xx reply or onFailure (a non-2xx reply's Throwable carries its reason phrase, e.g.
 * "Unauthorized" for 401, and content its body; a network failure has content null), then onFinish.
 */
public class JsonResponseHandler {

    public void onStart() {
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
    }

    public void onFinish() {
    }
}
