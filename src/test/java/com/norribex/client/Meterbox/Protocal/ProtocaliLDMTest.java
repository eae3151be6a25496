/*
 * Checks ProtocaliLDM.releasePacket by building 24-byte packets in memory and reading the four
 * display lines and other fields of the iLDMObj it returns, and checks getSendMsg for every
 * MeterMode. decode builds every packet the same way: error code at byte 4, mode at byte 5, unit
 * at byte 7, and four 32-bit line values at bytes 8 to 23. All other bytes stay zero.
 */
package com.norribex.client.Meterbox.Protocal;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The iLDM packet rules (errors, modes, units, empty and still-to-measure values) and the
 * mode commands.
 */
public class ProtocaliLDMTest {

    /**
     * Line values that the decoder shows as a blank line and as "- - -" before the unit; see
     * emptyAndStillToMeasureValues.
     */
    private static final int EMPTY = 0xEFFFFFFF;
    private static final int TO_MEASURE = 0xEFFFFFFE;

    private static iLDMObj decode(int error, int mode, int unit, int... lines) {
        // ByteBuffer writes ints big-endian by default, and each byte cast keeps only the low 8
        // bits, so codes such as 208 fit in one byte.
        ByteBuffer packet = ByteBuffer.allocate(24).put(4, (byte) error).put(5, (byte) mode).put(7, (byte) unit);
        for (int i = 0; i < 4; i++) {
            // lines must hold at least four values, or the index throws.
            packet.putInt(8 + 4 * i, lines[i]);
        }
        return new ProtocaliLDM().releasePacket(packet.array());
    }

    private static String[] lines(iLDMObj result) {
        return new String[]{result.getStrDataline1(), result.getStrDataline2(), result.getStrDataline3(), result.getStrDataline4()};
    }

    @Test
    public void singleDistance() {
        iLDMObj result = decode(0, 1, 1, EMPTY, EMPTY, EMPTY, 1234);
        // Values are in thousandths of the unit shown: 1234 prints as 1.234m, while EMPTY lines
        // print as empty strings.
        assertArrayEquals(new String[]{"", "", "", "1.234m"}, lines(result));
        assertEquals(1234, result.getCADValue());
        assertEquals(1, result.getRecMode());
        assertEquals(240, result.getMarkType());
    }

    @Test
    public void errorCodes() {
        assertArrayEquals(new String[]{"", "", "Err", "Over Range"}, lines(decode(208, 1, 1, EMPTY, EMPTY, EMPTY, 0)));
        assertEquals("Hardware Applause", decode(255, 1, 1, EMPTY, EMPTY, EMPTY, 0).getStrDataline4());
        iLDMObj triangle = decode(204, 5, 1, 1000, 2000, EMPTY, 0);
        assertEquals("Triangular Relationship", triangle.getStrDataline4());
        assertEquals(255, triangle.getMarkType());
    }

    @Test
    public void emptyAndStillToMeasureValues() {
        iLDMObj result = decode(0, 3, 1, 2000, TO_MEASURE, EMPTY, EMPTY);
        // Each line is filled or blanked on its own, so a still-to-measure value beside a real one
        // shows "- - -m" while the EMPTY lines stay blank.
        assertArrayEquals(new String[]{"2.000m", "- - -m", "", ""}, lines(result));
        assertEquals(1, result.getMarkType());
    }

    @Test
    public void modes() {
        assertEquals("12.000m²", decode(0, 3, 1, 3000, 4000, EMPTY, 12000).getStrDataline4());
        assertEquals("24.000m³", decode(0, 4, 1, 2000, 3000, 4000, 24000).getStrDataline4());
        assertEquals("2.000m²", decode(0, 21, 1, EMPTY, 2000, EMPTY, EMPTY).getStrDataline2());
        assertEquals("141.279ft³", decode(0, 23, 4, EMPTY, EMPTY, EMPTY, 4000).getStrDataline4());
        // In mode 8 the first value is in tenths of a degree, so 455 becomes 45.5°.
        assertEquals("45.5°", decode(0, 8, 1, 455, EMPTY, EMPTY, 1000).getStrDataline1());
        iLDMObj timing = decode(0, 11, 1, EMPTY, 5, 0, EMPTY);
        // The timing mode pads a one-digit count to two digits, 5 to "05", and leaves 15 as it is.
        assertEquals("05", timing.getStrDataline2());
        assertEquals("15", decode(0, 11, 1, EMPTY, 15, 0, EMPTY).getStrDataline2());
        assertEquals("SEC", timing.getStrDataline3());
    }

    @Test
    public void units() {
        assertEquals("39.4in", decode(0, 1, 2, EMPTY, EMPTY, EMPTY, 1000).getStrDataline4());
        assertEquals("39  5/16in", decode(0, 1, 3, EMPTY, EMPTY, EMPTY, 1000).getStrDataline4());
        assertEquals("4.048ft", decode(0, 1, 4, EMPTY, EMPTY, EMPTY, 1234).getStrDataline4());
        assertEquals("3'03\" 5/16", decode(0, 1, 5, EMPTY, EMPTY, EMPTY, 1000).getStrDataline4());
        // Unit 0 still decodes, with a blank line; unit 6 makes the whole result null, as does a
        // 23-byte packet.
        assertEquals("", decode(0, 1, 0, EMPTY, EMPTY, EMPTY, 1000).getStrDataline4());
        assertNull(decode(0, 1, 6, EMPTY, EMPTY, EMPTY, 1000));
        assertNull(new ProtocaliLDM().releasePacket(new byte[23]));
    }

    @Test
    public void modeCommands() {
        for (MeterMode mode : MeterMode.values()) {
            // Each command is four bytes whose third counts up from 0xE1 by the mode's ordinal, so
            // reordering or inserting MeterMode constants changes what is sent.
            assertArrayEquals(new byte[]{(byte) 0xD5, (byte) 0xF0, (byte) (0xE1 + mode.ordinal()), 0x0D}, ProtocaliLDM.getSendMsg(mode));
        }
        assertNull(ProtocaliLDM.getSendMsg(null));
    }
}
