/*
 * Holds the app's single Bluetooth scanner, connection and message handler in static fields and
 * drives them. startScan and reconnect store the new handler and do their work on a new thread. A
 * device picked by the scanner goes to connectDevice, which creates or retargets the shared
 * BluetoothConnection. shutdown clears the handler, releases scanner and connection and frees both
 * speech engines, while the connection itself calls release alone when the device drops. announce
 * speaks through TtsHelper when it is ready, otherwise through TtsManager.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import android.os.Handler;

import com.renlalio.cloudlibrary.businessutil.LoginSessionUtil;
import com.renlalio.cloudlibrary.businessutil.TtsHelper;
import com.renlalio.cloudlibrary.businessutil.TtsManager;
import com.renlalio.common.utils.LogUtils;

public class BluetoothHelper {

	private static BluetoothConnection connection;
	private static BlueToothScanActivityHelper scanner;
	private static Handler handler;

	public static synchronized void startScan(Handler newHandler, final boolean intelligent, final int requestCode) {
		handler = newHandler;
		Thread t = new Thread(() -> BluetoothHelper.doScan(intelligent, requestCode));
		t.start();
	}

	private static void doScan(boolean intelligent, int requestCode) {
		// When hasPrivilege() returns true, no scan is started at all.
		if (LoginSessionUtil.hasPrivilege()) {
			return;
		}
		if (BluetoothHelper.scanner != null) {
			BluetoothHelper.scanner.startScan(intelligent, requestCode);
		} else if (BlueToothScanActivityHelper.checkScanPrerequisites(!intelligent)) {
			BluetoothHelper.scanner = new BlueToothScanActivityHelper();
			BluetoothHelper.scanner.setOnDeviceSelectListener(device -> BluetoothHelper.connectDevice(device));
			BluetoothHelper.scanner.startScan(intelligent, requestCode);
			TtsManager.createInstance();
			TtsHelper.init();
		}
	}

	private static void connectDevice(DeviceInfo device) {
		if (BluetoothHelper.connection != null) {
			BluetoothHelper.connection.setHandler(handler);
			// A new connect happens only for a different address; the same device, or a connection
			// with no address yet, only gets the current handler.
			if (BluetoothHelper.connection.getDeviceAddress() != null && !device.getAddress().equals(BluetoothHelper.connection.getDeviceAddress())) {
				if (BluetoothHelper.connection.isBound()) {
					BluetoothHelper.connection.unbindLeService();
				}
				BluetoothHelper.connection.connect(device);
			}
		} else {
			BluetoothHelper.connection = new BluetoothConnection(handler);
			BluetoothHelper.connection.registerGattReceiver();
			BluetoothHelper.connection.connect(device);
			// With this listener set, a dropped service shuts the whole helper down.
			BluetoothHelper.connection.setDisconnectListener(BluetoothHelper::shutdown);
		}
	}

	public static synchronized void reconnect(Handler newHandler, final int requestCode) {
		handler = newHandler;
		Thread t = new Thread(() -> doReconnect(requestCode, newHandler));
		t.start();
	}

	private static void doReconnect(int requestCode, Handler newHandler) {
		if (LoginSessionUtil.hasPrivilege()) {
			return;
		}
		if (BluetoothHelper.connection != null) {
			TtsManager.createInstance();
			TtsHelper.init();
			BluetoothHelper.connection.setHandler(BluetoothHelper.handler);
			// A live connection is kept and only gets the new handler; otherwise the device is
			// rescanned with intelligent true.
			if (!BluetoothHelper.connection.isConnected()) {
				BluetoothHelper.scanner.startScan(true, requestCode);
			}
		} else {
			// With no connection this starts a full intelligent scan, which spawns one more
			// thread.
			BluetoothHelper.startScan(newHandler, true, requestCode);
		}
	}

	public static void shutdown() {
		BluetoothHelper.clearHandler();
		BluetoothHelper.release();
		BluetoothHelper.releaseSpeakers();
	}

	static void release() {
		if (BluetoothHelper.scanner != null) {
			BluetoothHelper.scanner.stopScan();
			BluetoothHelper.scanner = null;
		}
		if (BluetoothHelper.connection != null) {
			// The saved device is moved to KEY_SAVE_LINK on every release, including the one a
			// device disconnect triggers.
			BluetoothHelper.connection.clearSavedDevice();
			if (BluetoothHelper.connection.isBound()) {
				// Failures while unbinding or unregistering are only logged, so the static
				// reference is still cleared below.
				try {
					BluetoothHelper.connection.unbindLeService();
				} catch (Exception e1) {
					LogUtils.logDebug("unBindBlueTeethService", e1.getMessage());
				}
			}
			if (BluetoothHelper.connection.isRegistered()) {
				try {
					BluetoothHelper.connection.unregisterGattReceiver();
				} catch (Exception e1) {
					LogUtils.logDebug("unRegisterBludeTeethReceiver", e1.getMessage());
				}
			}
			BluetoothHelper.connection = null;
		}
	}

	public static void clearHandler() {
		if (BluetoothHelper.connection != null) {
			BluetoothHelper.connection.setHandler(null);
		}
		BluetoothHelper.handler = null;
	}

	public static void stopScan() {
		if (BluetoothHelper.scanner != null) {
			BluetoothHelper.scanner.stopScan();
		}
	}

	public static boolean isConnected() {
		if (BluetoothHelper.connection != null) {
			return BluetoothHelper.connection.isConnected();
		}
		return false;
	}

	static boolean isConnectedTo(String deviceAddress) {
		// deviceAddress must not be null; the result is true only for the current device while its
		// connected flag is set.
		return BluetoothHelper.connection != null && deviceAddress.equals(BluetoothHelper.connection.getDeviceAddress()) && BluetoothHelper.connection.isConnected();
	}

	public static void sendE1Command() {
		if (BluetoothHelper.connection != null) {
			BluetoothHelper.connection.sendCommand("E1");
		}
	}

	public static void announce(String message) {
		TtsHelper tts = TtsHelper.getInstance();
		// TtsHelper is used only once its engine reports ready; otherwise TtsManager speaks, and
		// if neither exists the message is dropped.
		if (tts != null && tts.isReady()) {
			tts.speak(message);
		} else {
			TtsManager ttsManager = TtsManager.getInstance();
			if (ttsManager != null) {
				ttsManager.speak(message);
			}
		}
	}

	static void releaseSpeakers() {
		TtsHelper ttsHelper = TtsHelper.getInstance();
		if (ttsHelper != null) {
			ttsHelper.release();
		}
		TtsManager ttsManager = TtsManager.getInstance();
		if (ttsManager != null) {
			ttsManager.release();
		}
	}

}
