/*
 * Holds at most one Bluetooth connection in a static field shared by every instance. initialize
 * creates, registers and connects it the first time, and on later calls switches it to a new
 * address by unbinding and connecting again. startScan asks the scan helper to rescan when the
 * connection has dropped, and releaseConnection unbinds, unregisters and drops it, so the next
 * initialize starts fresh.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.renlalio.common.utils.LogUtils;

/**
 * 单台时，工具操作管理的调用会基本是一样的
 */
public class SingleBlueToothManager extends BluetoothDriver {
    /**
     * null until the first initialize and again after releaseConnection.
     */
    private static BluetoothConnection connection;

    @Override
    public void initialize(Context context, Handler handler,DeviceInfo deviceInfo) {
        if(connection!=null){
            connection.setHandler(handler);
            // Example: connected to A, initialize with B unbinds if bound and connects to B. With
            // the same address or no address yet, only the handler changes.
            if(connection.getDeviceAddress()!=null&&!(deviceInfo.getAddress().equals(connection.getDeviceAddress()))){
                if(connection.isBound()){
                    connection.unbindLeService();
                }
                // The receiver registered when the connection was created is reused.
                connection.connect(deviceInfo);
            }
        }else {
            connection = new BluetoothConnection(handler);
            connection.registerGattReceiver();
            // 每次这里都可能是新的设备地址、设备名称
            connection.connect(deviceInfo);
        }

    }

    @Override
    public void startScan(BlueToothScanActivityHelper scanner, Context context, Handler handler,int requestCode) {
        // Without a connection or a scanner nothing happens; a connected link only gets the new
        // handler.
        if(connection!=null){
            connection.setHandler(handler);
            if(!connection.isConnected()){
                if(scanner!=null){
                    scanner.startScan(true,requestCode);
                }
            }
        }
    }

    @Override
    public void releaseConnection(BluetoothConnection c) {
        if(connection!=null){
            connection.clearSavedDevice();
            // Unbinding comes before unregistering; each failure is logged and does not stop the
            // next step.
            if(connection.isBound()){
                try {
                    connection.unbindLeService();

                }catch (Exception e){
                    LogUtils.logDebug("unBindBlueTeethService", e.getMessage());
                }
            }
            if(connection.isRegistered()){
                try {
                    connection.unregisterGattReceiver();

                }catch (Exception e){
                    LogUtils.logDebug("unRegisterBludeTeethReceiver", e.getMessage());
                }
            }
            // The next initialize builds a new connection.
            connection=null;
        }
    }

    @Override
    public void close() {
        if(connection!=null){
            connection.setHandler(null);
        }
    }

    @Override
    public boolean isConnectedTo(String address) {
        if(connection==null){
            return false;
        }
        // True only for the connected device with exactly this address; a connection without an
        // address is never connected.
        return connection.isConnected()&&connection.getDeviceAddress().equals(address);
    }

    @Override
    public boolean isConnected() {
        // True only when a connection exists and reports itself connected.
        return !(connection == null || !connection.isConnected());
    }

    @Override
    public void disconnect() {
        if(connection!=null){
            // Sends a command over the link; the connection object is kept.
            connection.sendCommand("E1");

        }
    }
}
