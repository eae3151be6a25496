/*
 * Points the base service at this meter's separate notify and write characteristics; decoding and
 * broadcasting stay in the base class.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth.mileseey;

import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothLeService;

/**
 * The Mileseey D8 meter: the same packets on its own notify and write characteristics.
 */
public class MileseeyBluetoothLeService extends BluetoothLeService {

	@Override
	public String getNotifyCharacteristicUuid() {
		return "0000fff4-0000-1000-8000-00805f9b34fb";
	}

	@Override
	protected String getWriteCharacteristicUuid() {
		return "0000fff1-0000-1000-8000-00805f9b34fb";
	}
}
