/*
 * Wraps OkHttp in static helpers that each build a request, enqueue it asynchronously and return
 * the Call so the caller can cancel it. The GET and form POST variants deliver the body as a
 * string or a JSONObject, and postMultipart uploads files alongside text fields. enqueueWithAuth
 * answers a 401 challenge with Basic credentials, and loadBitmap decodes images through an 8 MiB
 * disk cache. Callbacks run on OkHttp's worker threads, not the Android main thread, so UI work
 * must be posted back. A non-2xx status or a transport failure goes to onError, a good reply goes
 * to the typed result callback, and onComplete follows either.
 */
package com.renlalio.cloudlibrary.remote;

import android.graphics.Bitmap;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.utils.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * The holder class builds the shared client only when a helper first uses it, and JVM class
     * initialisation makes that thread-safe. It sets a 5-second connect timeout and keeps the
     * library's default read and write timeouts. Sharing one client shares its connection pool and
     * threads.
     */
    private static final class ClientHolder {
        private static final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .build();
    }
    public static Call getString(String url, final StringCallback callback) {
        Request request = new Request.Builder()
                .get().url(url).build();
        Call call = ClientHolder.client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Try-with-resources closes the body, releasing the connection, before onComplete
                // runs.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // response.message() is the HTTP reason phrase, which can be empty, for
                        // example over HTTP/2.
                        callback.onError(new IOException(response.message()));
                    } else {
                        callback.onString(body.string());
                    }
                }
                callback.onComplete();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onComplete();
            }
        });
        return call;
    }
    public static Call getJson(String url, final JsonCallback callback) {
        Request request = new Request.Builder()
                .get().url(url).build();
        Call call = ClientHolder.client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onError(new IOException(response.message()));
                    } else {
                        try {
                            // The body must be a JSON object. An array or malformed text raises
                            // JSONException, which is replaced by an exception carrying the
                            // localized parse-error text.
                            callback.onJson(new JSONObject(body.string()));
                        } catch (JSONException e) {
                            callback.onError(new Exception(YfApplication.getResString(R.string.common_server_data_parse_error)));
                        }
                    }
                }
                callback.onComplete();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onComplete();
            }
        });
        return call;
    }
    public static Call postFormString(String url, final Map<String, String> form, final StringCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        // With a null or empty form no body is attached, so the request goes out as a GET rather
        // than a POST.
        if(form != null && form.size() > 0){
            FormBody.Builder formBuilder = new FormBody.Builder();
            for(Map.Entry<String, String> pair : form.entrySet()){
                formBuilder.add(pair.getKey(), pair.getValue());

            }
            builder.post(formBuilder.build());
        }
        Call call = ClientHolder.client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onError(new IOException(response.message()));
                    } else {
                        callback.onString(body.string());
                    }
                }
                callback.onComplete();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onComplete();
            }
        });
        return call;
    }

    /**
     * File values become file parts named after the file, with media type "multipart/form-data".
     * Other values are sent via toString(), so a null value throws NullPointerException before
     * anything is enqueued. As in postFormString, an empty map yields a GET.
     */
    public static Call postMultipart(String url, final Map<String, Object> form, final StringCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if(form != null && form.size() > 0){
            MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for(Map.Entry<String, Object> pair : form.entrySet()){
                String key = pair.getKey();
                Object value = pair.getValue();
                if(value instanceof File){
                    File file = (File)value;
                    formBuilder.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file));
                }else{
                    formBuilder.addFormDataPart(key, value.toString());
                }
            }
            builder.post(formBuilder.build());
        }
        Call call = ClientHolder.client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onError(new IOException(response.message()));
                    } else {
                        callback.onString(body.string());
                    }
                }
                callback.onComplete();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onComplete();
            }
        });
        return call;
    }

    /**
     * Builds a separate client per call, without the shared connect timeout, and passes the
     * caller's raw OkHttp Callback straight to enqueue, so none of the onError/onComplete handling
     * above applies.
     */
    public static Call enqueueWithAuth(String url, Callback callback, final String name, final String password) {
        Call call = new OkHttpClient.Builder()
                .authenticator((Route route, Response response) -> buildAuthRequest(name, password, route, response))
                .build().newCall(new Request.Builder()
                .url(url)
                .build());
        call.enqueue(callback);
        return call;
    }

    private static Request buildAuthRequest(String name, String password, Route route, Response response) throws IOException {
        // Credentials were already sent once; give up.
        if (response.request().header("Authorization") != null) {
            return null;
        }
        // OkHttp calls this on a 401 and resends the returned request. Credentials.basic
        // base64-encodes "name:password", so "a" and "b" give "Basic YTpi". Returning null above
        // makes OkHttp deliver the 401 response instead of retrying.
        String credential = Credentials.basic(name, password);
        return response.request().newBuilder()
                .header("Authorization", credential)
                .build();
    }

    /**
     * Uses the same form handling as postFormString, including GET on an empty form, and parses
     * the reply as getJson does.
     */
    public static Call postFormJson(String url, Map<String, String> form, final JsonCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        if(form != null && form.size() > 0){
            FormBody.Builder formBuilder = new FormBody.Builder();
            for(Map.Entry<String, String> pair : form.entrySet()){
                formBuilder.add(pair.getKey(), pair.getValue());

            }
            builder.post(formBuilder.build());
        }
        Call call = ClientHolder.client.newCall(builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onError(new IOException(response.message()));
                    } else {
                        try {
                            callback.onJson(new JSONObject(body.string()));
                        } catch (JSONException e) {
                            callback.onError(new Exception(YfApplication.getResString(R.string.common_server_data_parse_error)));
                        }
                    }
                }
                callback.onComplete();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onComplete();
            }
        });
        return call;
    }

    /**
     * The one cache object over the "picture_cache" directory, built on the first picture load;
     * a second object over the same directory would corrupt it.
     */
    private static final class PictureCacheHolder {
        private static final File cacheDirectory = new File(YfApplication.getInstance().getCacheDir(), "picture_cache");
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes; once the cache is full, OkHttp evicts the least
         * recently used entries.
         */
        private static final Cache cache = new Cache(cacheDirectory, 8 * 1024 * 1024L);
    }

    /**
     * Each call builds its own client over the shared picture cache.
     */
    public static Call loadBitmap(String url, final BitmapCallback callback, final int width, final int height) {
        // Whether a response is served from the cache follows the server's HTTP caching headers.
        Call call = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .cache(PictureCacheHolder.cache)
                .build().newCall(new Request.Builder()
                .get().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onError(new IOException(response.message()));
                    } else {
                        // Passes the requested width and height to ImageUtils.decodeSampledStream;
                        // the body is closed only after decoding finishes.
                        Bitmap bitmap = ImageUtils.decodeSampledStream(body.byteStream(), width, height);
                        callback.onLoaded(bitmap);
                    }
                }
                callback.onComplete();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
                callback.onComplete();
            }
        });
        return call;
    }


}
