/*
 * Stand-in for a Bluetooth laser meter (iLDM-30, iLDM-50 series, Mileseey D8) under Robolectric's
 * Bluetooth shadows. It advertises its name to the BLE scans that run, serves its GATT table to a
 * client that connects, sends notifications once the client has switched them on, and answers the
 * single-measure command D5 F0 E1 0D with an iLDM packet built from the distance it is given:
 * 24 bytes, 0-3 unused, 4 error (0), 5 mode (1, single), 6 reference (0), 7 unit (1, metre),
 * 8-23 four big-endian values in 1/1000 m, lines 1-3 empty (0xEFFFFFFF) and line 4 the distance.
 */
package com.renlalio.stub.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class LaserMeter {

    private static final byte[] SINGLE_MEASURE = {(byte) 0xD5, (byte) 0xF0, (byte) 0xE1, 0x0D};
    private static final int EMPTY = 0xEFFFFFFF;
    private static final int MODE_SINGLE = 1;
    private static final int UNIT_METRE = 1;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService gattService;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final BluetoothGattCharacteristic writeCharacteristic;
    /** Radio events reach the app on its main looper, as the system's Bluetooth callbacks would. */
    private final Handler radio = new Handler(Looper.getMainLooper());
    private volatile int distanceMillimetres;
    private boolean notifying;
    private BluetoothGatt link;

    /** A meter of the model its name tells (the GATT table differs by model), at this address. */
    public LaserMeter(String name, String address) {
        adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        String[] table = name.toLowerCase().contains("ildm-30") ? new String[]{"ffe0", "ffe1", "ffe1"}
                : name.contains("Mileseey D8") ? new String[]{"fff0", "fff4", "fff1"}
                : new String[]{"ffb0", "ffb2", "ffb1"};
        gattService = new BluetoothGattService(uuid(table[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic = new BluetoothGattCharacteristic(uuid(table[1]),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notifyCharacteristic);
        if (table[2].equals(table[1])) {
            writeCharacteristic = notifyCharacteristic;
        } else {
            writeCharacteristic = new BluetoothGattCharacteristic(uuid(table[2]),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            gattService.addCharacteristic(writeCharacteristic);
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** The distance the next measurement gives. */
    public void setDistance(int millimetres) {
        distanceMillimetres = millimetres;
    }

    /** Sends one advertisement to every BLE scan running; returns how many it reached. */
    public int advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return 0;
        }
        // The scan record is null and the signal strength is fixed at -50, unlike a real
        // advertisement, whose ScanResult carries the advertised record and a measured RSSI.
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        int reached = 0;
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            reached++;
        }
        return reached;
    }

    /** The link drops, as when the meter is switched off. */
    public void switchOff() {
        BluetoothGatt gatt = link;
        if (gatt != null) {
            link = null;
            radio.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
        }
    }

    /** The iLDM packet of a single measurement giving this distance. */
    public static byte[] packet(int millimetres) {
        return ByteBuffer.allocate(24).put(4, (byte) 0).put(5, (byte) MODE_SINGLE).put(6, (byte) 0)
                .put(7, (byte) UNIT_METRE).putInt(8, EMPTY).putInt(12, EMPTY).putInt(16, EMPTY)
                .putInt(20, millimetres).array();
    }

    /** A client connects: the meter serves its table and the link comes up. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(gattService);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        notifying = false;
        link = gatt;
        BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                boolean measure = characteristic == writeCharacteristic && Arrays.equals(characteristic.getValue(), SINGLE_MEASURE);
                client.onCharacteristicWrite(g, characteristic, status);
                if (measure) {
                    byte[] reply = packet(distanceMillimetres);
                    radio.post(() -> {
                        if (notifying) {
                            notifyCharacteristic.setValue(reply);
                            client.onCharacteristicChanged(g, notifyCharacteristic, reply);
                        }
                    });
                }
            }
        });
        radio.post(() -> shadow.notifyConnection(device.getAddress()));
    }
}
