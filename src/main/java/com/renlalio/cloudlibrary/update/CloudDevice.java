/*
 * Defines what a measuring-head implementation offers its screen. Results reach the listener set
 * first. fetchIp connects on its own once it finds the IP, so connect is for an already known
 * address. release drops the listener along with the socket and the remote session.
 */
package com.renlalio.cloudlibrary.update;

/**
 * The pan-tilt measuring head as its screen drives it (CloudDeviceManager): find it by MAC,
 * connect, calibrate and measure, send it commands, upload a sketch for the measure task and
 * open the remote control session. Results come back through the listener on the main thread.
 */
public interface CloudDevice {

    void setListener(CloudDeviceManager.CloudDeviceListener listener);

    /** Drops the listener, cancels the requests and closes the socket and the session. */
    void release();

    /** Looks up the IP of the head with this MAC, then connects to it. */
    void fetchIp(String mac);

    void connect(String ip);

    /** Calibrates the vertical angle, then takes the six photos and starts the measure task. */
    void startMeasure();

    /** Sends "YF" + command + "\n" to the head. */
    void sendCommand(String command);

    /** Uploads a hand-drawn sketch (an image file) to the current measure task. */
    void uploadSketch(String path);

    /** Opens the remote control session of the measure task over the WebSocket. */
    void connectServer(String mac, String token, String taskId);

    /**
     * Reports the link to the head itself, separate from isServerConnected for the WebSocket
     * session.
     */
    boolean isDeviceConnected();

    boolean isServerConnected();
}
