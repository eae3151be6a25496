/*
 * Points the base service at a single characteristic used both to receive this meter's packets and
 * to send it commands; decoding and broadcasting stay in the base class.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth.ildm30;

import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothLeService;

/**
 * The iLDM-30 meter: the same packets on a single characteristic for notify and write.
 */
public class ILDM30BluetoothLeService extends BluetoothLeService {

	@Override
	public String getNotifyCharacteristicUuid() {
		return "0000ffe1-0000-1000-8000-00805f9b34fb";
	}

	@Override
	protected String getWriteCharacteristicUuid() {
		return "0000ffe1-0000-1000-8000-00805f9b34fb";
	}
}
