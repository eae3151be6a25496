/*
 * Wraps a shared OkHttp client so every request runs asynchronously. Each JsonResponseHandler
 * callback is posted to the main looper in the fixed order onStart, then onSuccess or onFailure,
 * then onFinish. GET appends encoded params to the URL, POST sends them as a form, and postEntity
 * first buffers an HttpEntity into bytes. A non-2xx status becomes a failure that carries the
 * reason phrase and the body.
 */
package com.renlalio.common.async;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous GET and POST over OkHttp; the replies reach the JsonResponseHandler on the main
 * thread.
 */
public class AsyncHttpHelper {

    /**
     * One client for all instances, so they share its connection pool and threads. setTimeout
     * derives a copy and leaves this client unchanged.
     */
    private static final OkHttpClient sharedClient = new OkHttpClient();

    private OkHttpClient client = sharedClient;

    /** Connect and read timeout, in seconds. */
    public void setTimeout(int seconds) {
        // Affects only later requests from this instance; other instances keep the shared client's
        // default timeouts.
        client = sharedClient.newBuilder().connectTimeout(seconds, TimeUnit.SECONDS)
                .readTimeout(seconds, TimeUnit.SECONDS).build();
    }

    public void get(String url, JsonResponseHandler handler) {
        send(new Request.Builder().url(url).get().build(), handler);
    }

    public void get(String url, RequestParams params, JsonResponseHandler handler) {
        String query = params.toQuery();
        // An empty query leaves the URL as is, so no trailing '?' is added.
        if (query.length() > 0) {
            // Joins with '&' when the URL already has a query, e.g. "h/p?x=1" plus "n=a" gives
            // "h/p?x=1&n=a".
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        get(url, handler);
    }

    public void post(String url, RequestParams params, JsonResponseHandler handler) {
        send(new Request.Builder().url(url).post(params.toFormBody()).build(), handler);
    }

    /** Posts the entity as the body; tag names the caller (for the log only). */
    public void postEntity(String tag, String url, HttpEntity entity, String contentType,
                           JsonResponseHandler handler) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // A null entity posts an empty body with the given content type.
            if (entity != null) {
                entity.writeTo(body);
            }
        } catch (IOException e) {
            // This failure is delivered without onStart, because send is never reached.
            deliverFailure(handler, e, null);
            return;
        }
        send(new Request.Builder().url(url).tag(tag)
                .post(RequestBody.create(MediaType.parse(contentType), body.toByteArray())).build(), handler);
    }

    private void send(Request request, final JsonResponseHandler handler) {
        // onStart is posted before the call is enqueued, so on the same looper it runs ahead of
        // the reply callbacks posted later.
        if (handler != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onStart();
                }
            });
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(handler, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String content;
                try {
                    // Reads the body fully on the OkHttp thread, and the finally block closes the
                    // response even when reading throws.
                    content = response.body().string();
                } finally {
                    response.close();
                }
                // Checked after reading, so the failure can pass the error body along as content.
                if (!response.isSuccessful()) {
                    deliverFailure(handler, new IOException(response.message()), content);
                    return;
                }
                if (handler != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // onFinish runs in the same posted runnable, directly after onSuccess.
                            handler.onSuccess(content);
                            handler.onFinish();
                        }
                    });
                }
            }
        });
    }

    private static void deliverFailure(final JsonResponseHandler handler, final Throwable error,
                                       final String content) {
        // With a null handler the request is still sent, but no outcome is reported.
        if (handler != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onFailure(error, content);
                    handler.onFinish();
                }
            });
        }
    }
}
