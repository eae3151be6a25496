/*
 * Manages one link to a Bluetooth LE measuring device through a bound service. connect picks the
 * service class by model and binds it; once the binding completes, initDevice initializes the
 * service and connects to the stored address. The service reports progress by broadcasts, which
 * gattReceiver handles only for that address. It tracks the connected flag, saves the device and
 * enables notifications once services are found, and turns readings into MSG_DATA messages on the
 * handler. registerGattReceiver has to run before connect so no broadcast is missed, and a
 * disconnect broadcast tears everything down through BluetoothHelper.release.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.bluetooth.ildm30.ILDM30BluetoothLeService;
import com.renlalio.cloudlibrary.businessutil.bluetooth.mileseey.MileseeyBluetoothLeService;
import com.renlalio.cloudlibrary.drawing.DrawingUtil;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LogUtils;

import java.util.List;

public class BluetoothConnection {

	/**
	 * Null until the binding completes and again after onServiceDisconnected; sendCommand skips
	 * writing while it is null.
	 */
	private BluetoothLeService service;
	/**
	 * Can be null or replaced at any time through setHandler, so every send checks it first.
	 */
	private Handler handler;

	private boolean connected = false;
	private boolean registered;
	private boolean bound;
	/**
	 * Set by connect before binding, because onServiceConnected reads it to choose the device;
	 * also used to filter broadcasts by address.
	 */
	private String deviceAddress;
	private String deviceModel;

	private DisconnectListener disconnectListener;

	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			BluetoothConnection.this.service = ((BluetoothLeService.LocalBinder) service).getService();
			BluetoothConnection.this.initDevice(deviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			BluetoothConnection.this.service = null;
			// BluetoothHelper sets this listener to its shutdown, so the helper releases all
			// shared state when the service goes away.
			if (disconnectListener != null) {
				disconnectListener.onServiceDisconnected();
			}
		}
	};

	// Handles various events fired by the Service.
	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String address = intent.getStringExtra("com.yf.bluetooth.le.EXTRA_ADDRESS");
			// Broadcasts for any other address, or any that arrive before connect has set an
			// address, are ignored.
			if (deviceAddress != null && deviceAddress.equals(address)) {
				if ("com.yf.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
					connected = true;
				} else if ("com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
					StatService.onEvent(context, "3_blueoff", deviceModel, 1);
					connected = false;
					YfApplication.showToast(R.string.common_bluetooth_connection_fail, Toast.LENGTH_LONG);
					BluetoothHelper.announce(context.getString(R.string.common_bluetooth_connection_fail));
					// release unbinds and unregisters this connection and clears the helper's
					// reference to it. The handler still gets MSG_DISCONNECTED because this object
					// keeps its own handler field.
					BluetoothHelper.release();
					if (handler != null) {
						handler.sendEmptyMessage(MSG_DISCONNECTED);
					}
				} else if ("com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					StatService.onEvent(context, "3_blueon", deviceModel, 1);
					YfApplication.showToast(R.string.common_bluetooth_connection_successfully, Toast.LENGTH_LONG);
					BluetoothHelper.announce(context.getString(R.string.common_bluetooth_connection_successfully));
					// saveDevice first moves the previously saved value into KEY_SAVE_LINK.
					saveDevice();
					enableNotifications(service.getServices());
					if (handler != null) {
						handler.sendEmptyMessage(MSG_SERVICES_DISCOVERED);
					}
				} else if ("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
					handleData(intent.getStringExtra("com.yf.bluetooth.le.EXTRA_DATA"), intent.getByteArrayExtra("com.yf.bluetooth.le.EXTRA_BYTE_DATA"));
				}
			}
		}
	};

	public static final int MSG_DATA = 7;
	public static final int MSG_DISCONNECTED = 8;
	public static final int MSG_SERVICES_DISCOVERED = 9;

	BluetoothConnection(Handler handler) {
		this.handler = handler;
	}

	void registerGattReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.yf.bluetooth.le.ACTION_DATA_AVAILABLE");
		YfApplication.getInstance().registerReceiver(gattReceiver, intentFilter);
		registered = true;
	}

	void unregisterGattReceiver() {
		YfApplication.getInstance().unregisterReceiver(gattReceiver);
		registered = false;
	}

	boolean connect(DeviceInfo deviceInfo) {
		deviceAddress = deviceInfo.getAddress();
		deviceModel = deviceInfo.getModel();
		Context context = YfApplication.getInstance();
		Intent i;
		if (DrawingUtil.isIldm30(deviceInfo.getModel())) {
			i = new Intent(context, ILDM30BluetoothLeService.class);
		} else if (DrawingUtil.isMileseeyD8(deviceInfo.getModel())) {
			i = new Intent(context, MileseeyBluetoothLeService.class);
		} else {
			i = new Intent(context, BluetoothLeService.class);
		}
		// Returns false with a toast when the bind fails; the device connection itself starts only
		// later, in onServiceConnected.
		bound = context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		if(!bound) {
			YfApplication.showToast(R.string.common_bluetooth_service_start_fail, Toast.LENGTH_LONG);
		}
		return bound;
	}

	private void initDevice(String deviceAddress) {
		if (deviceAddress == null) {
			return;
		}
		// A failed initialize stops here, so service.connect is never called.
		if (!service.initialize()) {
			YfApplication.showToast(R.string.common_init_bluetooth_fail, Toast.LENGTH_LONG);
			return;
		}
		service.connect(deviceAddress);
	}

	void unbindLeService() {
		YfApplication.getInstance().unbindService(serviceConnection);
		bound = false;
	}

	private void enableNotifications(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			return;
		}
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				// Every characteristic in every service whose UUID matches the service's notify
				// UUID, ignoring case, gets notifications.
				if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(service.getNotifyCharacteristicUuid())) {
					service.setCharacteristicNotification(gattCharacteristic, true);
				}
			}
		}
	}

	private void handleData(final String receivedData, byte[] receivedDataInBytes) {
		if (handler != null) {
			// The checks run in this order. Empty data is dropped, and "Over Range" or any text
			// containing "error" shows an error toast. Plain numbers are passed on with their raw
			// bytes and values with an "i" are read as inches. Anything else without a "-" shows a
			// unit error toast, and text with a "-" is ignored.
			if (DrawingUtil.isEmptyString(receivedData)) {
				return;
			} else if (receivedData.equals("Over Range") || receivedData.contains("error")) {
				YfApplication.showToast(R.string.common_bluetooth_measure_data_error);
			} else if (DrawingUtil.isNumeric(receivedData)) {
				StatService.onEvent(YfApplication.getInstance(), "3_bluedata", deviceModel, 1);
				Message message = new Message();
				message.what = MSG_DATA;
				message.obj = receivedData;
				Bundle bundle = new Bundle();
				bundle.putByteArray("com.yf.bluetooth.le.EXTRA_BYTE_DATA", receivedDataInBytes);
				message.setData(bundle);
				handler.sendMessage(message);
			} else if (receivedData.contains("i")) {
				try {
					StatService.onEvent(YfApplication.getInstance(), "3_bluedata", deviceModel, 1);
					Message message = new Message();
					message.what = MSG_DATA;
					// Inches are converted to millimetres and cut to whole units by the int cast:
					// "12i" gives 12 × 25.4 = 304.8, which is sent as "304". Unlike the numeric
					// case, no raw bytes are attached, and a string that fails to parse is only
					// logged.
					double mm = Double.parseDouble(receivedData.replace("i", "")) * 25.4;
					message.obj = String.valueOf((int) mm);
					handler.sendMessage(message);
				} catch (Exception e) {
					LogUtils.logDebug("lpfparseDouble", receivedData);
				}
			} else if (!receivedData.contains("-")) {
				YfApplication.showToast(R.string.common_bluetooth_unit_error);
			}
		}
	}

	void clearSavedDevice() {
		// Moves the saved device into KEY_SAVE_LINK before blanking KEY_SAVE_DEVICE, so the last
		// device stays recorded there.
		PreferenceStore.getInstance().putString("KEY_SAVE_LINK", PreferenceStore.getInstance().getStringOrDefault("KEY_SAVE_DEVICE", ""));
		PreferenceStore.getInstance().putString("KEY_SAVE_DEVICE", "");
	}

	void saveDevice() {
		PreferenceStore.getInstance().putString("KEY_SAVE_LINK", PreferenceStore.getInstance().getStringOrDefault("KEY_SAVE_DEVICE", ""));
		// Stored as address and model joined by "/", after the previous value has been moved to
		// KEY_SAVE_LINK.
		PreferenceStore.getInstance().putString("KEY_SAVE_DEVICE", deviceAddress + "/" + deviceModel);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	boolean isConnected() {
		return connected;
	}

	boolean isRegistered() {
		return registered;
	}

	boolean isBound() {
		return bound;
	}

	String getDeviceAddress() {
		return deviceAddress;
	}

	void sendCommand(String command) {
		if (service != null) {
			// The command is framed by fixed hex bytes, so for "E1" the string becomes D5 F0 E1 0D
			// and is written as four bytes.
			String string = "D5 F0 " + command + " 0D";
			byte[] bytes = hexToBytes(string);
			service.writeBytes(bytes);
		}
	}

	//将十六进制的字符串转换成字节数组[自定义]
	private static byte[] hexToBytes(String hexString) {
		// Spaces are removed and each pair of characters becomes one byte; with an odd length, len
		// / 2 drops the last character.
		hexString = hexString.replaceAll(" ", "");
		int len = hexString.length();
		byte[] bytes = new byte[len / 2];
		char[] hexChars = hexString.toCharArray();
		for (int i = 0; i < bytes.length; i++) {
			int pos = i * 2;
			// The high digit is shifted left by 4 and joined with the low digit: "E1" gives 14 <<
			// 4 | 1 = 225, stored as byte -31.
			bytes[i] = (byte) (hexCharToByte(hexChars[pos]) << 4 | hexCharToByte(hexChars[pos + 1]));
		}
		return bytes;
	}

	private static byte hexCharToByte(char c) {
		// Only digits and uppercase A to F are in the table; any other character gives -1.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public interface DisconnectListener {
		void onServiceDisconnected();
	}

	void setDisconnectListener(DisconnectListener disconnectListener) {
		this.disconnectListener = disconnectListener;
	}

}
