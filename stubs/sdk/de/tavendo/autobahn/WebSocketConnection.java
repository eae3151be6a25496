/*
 * Stand-in for Autobahn|Android 0.5's de.tavendo.autobahn.WebSocketConnection (the old API no
 * registry serves): the members the app calls, over OkHttp's WebSocket. As with the library,
 * connect returns at once and the handler hears of the opening, the text messages and the close
 * on the main thread.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketConnection {

    private static final OkHttpClient client = new OkHttpClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WebSocket webSocket;
    private volatile boolean connected;

    /**
     * Autobahn throws WebSocketException when already connected or for a scheme other than ws or
     * wss; this refuses neither and takes any URI OkHttp takes.
     */
    public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        Request request;
        try {
            request = new Request.Builder().url(wsUri).build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("invalid WebSockets URI: " + wsUri);
        }
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                connected = true;
                mainHandler.post(handler::onOpen);
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                mainHandler.post(() -> handler.onTextMessage(text));
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                closed(handler, code, reason);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                closed(handler, 0, t.getMessage());
            }
        });
    }

    /**
     * Passes the close frame's status, or 0 after a failure, not Autobahn's own CLOSE_* codes.
     */
    private void closed(WebSocketHandler handler, int code, String reason) {
        connected = false;
        webSocket = null;
        mainHandler.post(() -> handler.onClose(code, reason));
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendTextMessage(String payload) {
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.send(payload);
        }
    }

    public void disconnect() {
        WebSocket socket = webSocket;
        connected = false;
        if (socket != null) {
            socket.close(1000, null);
        }
    }
}
