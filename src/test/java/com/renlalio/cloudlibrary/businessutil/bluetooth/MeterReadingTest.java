/*
 * Builds raw 24-byte meter packets and decodes them with ProtocaliLDM.releasePacket, then formats
 * them with BluetoothLeService.toReading. It checks the text for plain values, a second unit, an
 * error code, a special result value and a null packet.
 */
package com.renlalio.cloudlibrary.businessutil.bluetooth;

import com.norribex.client.Meterbox.Protocal.ProtocaliLDM;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The reading text the meter service sends for each decoded packet, which BluetoothConnection
 * turns into a reading, a toast or nothing.
 */
public class MeterReadingTest {

    private static String reading(int error, int unit, int result) {
        // Only the error, unit and four int slots are set; every other byte keeps the zero that
        // allocate gives it, and the result always sits last at offset 20.
        ByteBuffer packet = ByteBuffer.allocate(24).put(4, (byte) error).put(5, (byte) 1).put(7, (byte) unit)
                .putInt(8, 0xEFFFFFFF).putInt(12, 0xEFFFFFFF).putInt(16, 0xEFFFFFFF).putInt(20, result);
        return BluetoothLeService.toReading(new ProtocaliLDM().releasePacket(packet.array()));
    }

    @Test
    public void readings() {
        assertEquals("1234", reading(0, 1, 1234));
        assertEquals("39.4i", reading(0, 2, 1000));
        assertEquals("Over Range error", reading(208, 1, 0));
        assertEquals("- - -m", reading(0, 1, 0xEFFFFFFE));
        // toReading returns null instead of throwing when no packet was decoded.
        assertNull(BluetoothLeService.toReading(null));
    }
}
