/*
 * Keeps several Bluetooth connections at once, one per device address, in a static list shared by
 * every instance. initialize reuses the connection for an address or creates, registers and
 * connects a new one, keeping it only when connect succeeds. startScan asks the scan helper for a
 * new scan for each disconnected connection. releaseConnection tears down one connection or all of
 * them, and the connection checks read the same list.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.renlalio.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 有多台打开就要多台连接
 */
public class MultiBlueToothManager extends BluetoothDriver {
    /**
     * Static, so the list outlives any single manager instance; entries are added only after
     * connect reports success.
     */
    private static List<BluetoothConnection> connections=new ArrayList<>();//保存多台机的信息

    @Override
    public void initialize(Context context, Handler handler,DeviceInfo deviceInfo) {
        // Finds the entry by exact address; the first match wins.
        BluetoothConnection select=null;
        for (BluetoothConnection connection:connections){
            if(connection.getDeviceAddress().equals(deviceInfo.getAddress())){
                select=connection;
                break;
            }
        }
        if(select==null){
            select=new BluetoothConnection(handler);
            select.registerGattReceiver();
            // The new connection is kept only when connect reports success; otherwise its receiver
            // goes with it.
            if(select.connect(deviceInfo)){
                connections.add(select);
            }else{
                select.unregisterGattReceiver();
            }
        }else{
            // Known address: only the handler is replaced, and no reconnect is attempted even if
            // the link has dropped.
            select.setHandler(handler);
        }
    }

    @Override
    public void startScan(BlueToothScanActivityHelper scanner, Context context, Handler handler,int requestCode) {
        if(connections.size()==0){
            return;
        }
        // One scan request per disconnected connection, so two dropped devices queue two scans on
        // the helper's executor.
        for (BluetoothConnection connection:connections){
            connection.setHandler(handler);
            if(!connection.isConnected()){
                scanner.startScan(true,requestCode);
            }
        }
    }

    @Override
    public void releaseConnection(BluetoothConnection connection) {
        // null means release every connection.
        if(connection==null){
            //全部断开
            if(connections.size()==0){
                return;
            }
            // Each connection clears its saved device and unregisters its receiver; a failure is
            // logged and the loop continues.
            for (BluetoothConnection bluetoothConnection:connections){
                bluetoothConnection.clearSavedDevice();
                if(bluetoothConnection.isRegistered()){
                    try {
                        bluetoothConnection.unregisterGattReceiver();
                    }catch (Exception e){
                        LogUtils.logDebug("unRegisterBludeTeethReceiver", e.getMessage());
                    }
                }
            }
            try {
                // The service is unbound once, through the first connection, before the list is
                // cleared.
                connections.get(0).unbindLeService();
            }catch (Exception e){
                LogUtils.logDebug("unBindBlueTeethService", e.getMessage());
            }
            connections.clear();
        }else{
            connection.clearSavedDevice();
            if(connection.isRegistered()){
                try {
                    connection.unregisterGattReceiver();
                }catch (Exception e){
                    LogUtils.logDebug("unRegisterBludeTeethReceiver", e.getMessage());
                }
            }
            // Unbinds only when this is the last connection in the list.
            if(connections.size()==1){
                try {
                    connection.unbindLeService();
                }catch (Exception e){
                    LogUtils.logDebug("unBindBlueTeethService", e.getMessage());
                }
            }
            // Removed from the list after teardown; a connection that was never listed is still
            // torn down.
            connections.remove(connection);
        }
    }

    @Override
    public void close() {
        // Only detaches the handlers; the connections stay in the list.
        for (BluetoothConnection connection:connections){
            connection.setHandler(null);
        }
    }

    @Override
    public boolean isConnectedTo(String address) {
        if(TextUtils.isEmpty(address)){//没地址时有连接就是true
            boolean isConnected=false;
            for (BluetoothConnection connection:connections){
                if (connection.isConnected()){
                    isConnected=true;
                    break;
                }
            }
            return isConnected;
        }
        BluetoothConnection select=null;
        // No break, so the last entry with this address decides.
        for (BluetoothConnection connection:connections){
            if(connection.getDeviceAddress().equals(address)){
                select=connection;
            }
        }
        return select != null && select.isConnected();

    }

    @Override
    public boolean isConnected() {
        // Same as isConnectedTo with an empty address: true if any connection is connected.
        return isConnectedTo("");
    }

    @Override
    public void disconnect() {

    }
}
