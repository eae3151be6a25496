/*
 * Stand-in for Autobahn|Android 0.5's de.tavendo.autobahn.WebSocketHandler (see
 * WebSocketConnection): the callbacks the app overrides.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
