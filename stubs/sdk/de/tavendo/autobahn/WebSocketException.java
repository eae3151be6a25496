/*
 * Stand-in for Autobahn|Android 0.5's de.tavendo.autobahn.WebSocketException (see
 * WebSocketConnection): a connect that cannot start.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
