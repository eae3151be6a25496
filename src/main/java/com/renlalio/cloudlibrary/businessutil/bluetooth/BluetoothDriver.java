package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;

/**
 * Contract for a device-specific Bluetooth back end: initialize, scan, send, report state and tear
 * down a connection.
 */
public abstract class BluetoothDriver {

    public abstract void initialize(Context context, Handler handler, DeviceInfo deviceInfo);

    public abstract void setConnection(BluetoothConnection connection);

    public abstract void startScan(BlueToothScanActivityHelper helper, Context context, Handler handler, int scanPeriod);

    public abstract boolean send(String content);

    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract void close();

}
