package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;

/**
 * Contract for a device-specific Bluetooth back end: initialize, scan, report state and tear
 * down a connection.
 */
public abstract class BluetoothDriver {

    public abstract void initialize(Context context, Handler handler, DeviceInfo deviceInfo);

    public abstract void releaseConnection(BluetoothConnection connection);

    public abstract void startScan(BlueToothScanActivityHelper scanner, Context context, Handler handler, int requestCode);

    public abstract boolean isConnectedTo(String address);

    public abstract boolean isConnected();

    public abstract void disconnect();

    public abstract void close();

}
