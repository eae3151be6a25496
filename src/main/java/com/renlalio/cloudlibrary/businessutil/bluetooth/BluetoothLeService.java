/*
 * Holds one GATT connection and turns its events into broadcasts. A client binds, gets the service
 * from LocalBinder, and calls initialize and then connect. The GATT callback announces the
 * connection, starts service discovery and announces its end; after that, each notified packet is
 * decoded by ProtocaliLDM and toReading and broadcast with its raw bytes. Notifications must be
 * switched on through setCharacteristicNotification, and commands go out through writeBytes.
 * Subclasses change only the two characteristic UUIDs, and unbinding closes the link.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.norribex.client.Meterbox.Protocal.ProtocaliLDM;
import com.norribex.client.Meterbox.Protocal.iLDMObj;

import java.util.List;
import java.util.UUID;

/**
 * Bound service holding the GATT link to one laser meter (the iLDM-50 series; subclasses name
 * the characteristics of other models). It reports the link and each reading as the
 * com.yf.bluetooth.le.* broadcasts BluetoothConnection listens to, each with the device address.
 */
public class BluetoothLeService extends Service {

	/**
	 * All four actions carry EXTRA_ADDRESS from broadcastUpdate; only ACTION_DATA_AVAILABLE also
	 * carries EXTRA_DATA and EXTRA_BYTE_DATA.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.yf.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.yf.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_ADDRESS = "com.yf.bluetooth.le.EXTRA_ADDRESS";
	public static final String EXTRA_DATA = "com.yf.bluetooth.le.EXTRA_DATA";
	public static final String EXTRA_BYTE_DATA = "com.yf.bluetooth.le.EXTRA_BYTE_DATA";

	/** The descriptor written to switch notifications of a characteristic on or off. */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Clients in the same process get this instance through LocalBinder.
	 */
	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Null while there is no link; the public methods check it and do nothing, or return null,
	 * when it is null.
	 */
	private BluetoothGatt bluetoothGatt;
	/**
	 * Set by connect and put on every broadcast; kept after close.
	 */
	private String deviceAddress;

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts as soon as the link is up; the status argument is not checked.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A failed discovery sends no broadcast.
				broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] packet = characteristic.getValue();
			// A new ProtocaliLDM decodes each packet. toReading gives null for an unreadable one,
			// which is dropped without a broadcast.
			String reading = toReading(new ProtocaliLDM().releasePacket(packet));
			if (reading != null) {
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				intent.putExtra(EXTRA_DATA, reading);
				// The raw packet travels beside the text reading.
				intent.putExtra(EXTRA_BYTE_DATA, packet);
				broadcastUpdate(intent);
			}
		}
	};

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding drops the GATT link.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * The text BluetoothConnection reads from a decoded packet: a length in metres as whole
	 * millimetres (the packet's own unit), a length in inches as "<n>i", a meter error as text
	 * holding "error"; anything else (empty, "- - -" still to measure, other units) as the meter
	 * shows it. Null for a packet ProtocaliLDM cannot read.
	 */
	static String toReading(iLDMObj result) {
		if (result == null) {
			return null;
		}
		String line = result.getStrDataline4();
		if ("Err".equals(result.getStrDataline3())) {
			return line + " error";
		} else if (line.matches("-?[0-9.]+m")) {
			return String.valueOf(result.getCADValue());
		} else if (line.matches("-?[0-9.]+in")) {
			return line.replace("in", "i");
		}
		return line;
	}

	private void broadcastUpdate(Intent intent) {
		// Every broadcast is stamped with the current address, so receivers can tell meters apart.
		intent.putExtra(EXTRA_ADDRESS, deviceAddress);
		sendBroadcast(intent);
	}

	public boolean initialize() {
		// Looks the adapter up once, and later calls reuse it. Returns false when there is no
		// Bluetooth manager or adapter.
		if (bluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			if (bluetoothManager != null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}
		return bluetoothAdapter != null;
	}

	public boolean connect(String address) {
		// False until initialize has succeeded, and false for a null address.
		if (bluetoothAdapter == null || address == null) {
			return false;
		}
		// Any earlier link is closed first, so the service holds one link at a time.
		close();
		deviceAddress = address;
		// autoConnect false asks for a direct connection. True here only means the attempt began;
		// ACTION_GATT_CONNECTED confirms the link.
		bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
		return bluetoothGatt != null;
	}

	public void close() {
		if (bluetoothGatt != null) {
			// Nulling the closed client makes the other methods do nothing until the next connect.
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	public List<BluetoothGattService> getServices() {
		// Null without a link; the list is filled once discovery has finished.
		return bluetoothGatt == null ? null : bluetoothGatt.getServices();
	}

	/** The characteristic the meter sends its packets on. */
	public String getNotifyCharacteristicUuid() {
		return "0000ffb2-0000-1000-8000-00805f9b34fb";
	}

	/** The characteristic the meter takes its commands on. */
	protected String getWriteCharacteristicUuid() {
		return "0000ffb1-0000-1000-8000-00805f9b34fb";
	}

	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothGatt == null) {
			return;
		}
		// The local flag lets onCharacteristicChanged receive packets, and the descriptor write
		// asks the meter to send them. When the descriptor is missing, only the local flag is set.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public void writeBytes(byte[] bytes) {
		if (bluetoothGatt == null) {
			return;
		}
		// The UUID comes from the subclass override, so each model writes to its own
		// characteristic.
		UUID writeUuid = UUID.fromString(getWriteCharacteristicUuid());
		// Services are searched in order, and the first one holding the characteristic gets the
		// bytes. Without such a characteristic, for instance before discovery, nothing is sent.
		for (BluetoothGattService gattService : bluetoothGatt.getServices()) {
			BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(writeUuid);
			if (characteristic != null) {
				characteristic.setValue(bytes);
				bluetoothGatt.writeCharacteristic(characteristic);
				return;
			}
		}
	}
}
