/*
 * Stand-in for android.net.http.AndroidHttpClient, a class of Android's optional
 * org.apache.http.legacy library that the android-all jar does not hold. Only the members the app
 * calls, handing on to Apache httpclient 4.x's DefaultHttpClient.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {

    private final DefaultHttpClient client = new DefaultHttpClient();

    /**
     * Only the user agent is set, unlike Android's class, which also sets timeouts and turns off
     * redirect following.
     */
    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
