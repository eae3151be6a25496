/*
 * Contract for starting, showing and stopping a Bluetooth device scan.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

public interface BlueToothScanner {
    void startScan(boolean intelligent,int requestCode);
    void showDeviceList();
    void stopScan();
}
