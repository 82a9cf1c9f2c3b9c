/*
 * Checks StcIPCUtilities' wire conversions: UUIDs to their mixed little-endian layout and back,
 * 32-bit and 16-bit little-endian words, and the text parseStatus gives negative status codes.
 */
package com.intel.stc.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StcIPCUtilitiesTest {

    @Test
    public void uuidTravelsLittleEndianAndBack() {
        UUID id = new UUID(0x0011223344556677L, 0x8899aabbccddeeffL);
        byte[] wire = StcIPCUtilities.uuidToN(id);
        // The first three fields are byte-reversed (00112233 → 33 22 11 00, 4455 → 55 44, 6677 →
        // 77 66), while the last eight bytes keep their order.
        assertArrayEquals(new byte[] {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66,
                (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb,
                (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, wire);
        assertEquals(id, StcIPCUtilities.littleEndianToUuid(wire));

        byte[] framed = new byte[20];
        System.arraycopy(wire, 0, framed, 4, 16);
        // The offset form reads the UUID starting at byte 4 of a larger buffer.
        assertEquals(id, StcIPCUtilities.littleEndianToUuid(framed, 4));
    }

    @Test
    public void wordsAreLittleEndianAndKeepTheSignOfADword() {
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, StcIPCUtilities.intToDWord(0x12345678));
        // dWordToInt keeps -11 signed, while wordToInt reads the bits of the short -11 unsigned,
        // giving 0xfff5 = 65525.
        assertEquals(-11, StcIPCUtilities.dWordToInt(StcIPCUtilities.intToDWord(-11)));
        assertEquals(0xfff5, StcIPCUtilities.wordToInt(StcIPCUtilities.shortToWord((short) -11)));
    }

    @Test
    public void parseStatusNamesNegativeCodes() {
        // A known negative code gets its name and an unknown one such as -12 gets a generic text;
        // both end with the status.
        assertEquals("Error, application not installed, status:-11", StcIPCUtilities.parseStatus(-11));
        assertEquals("Error not recognized, status:-12", StcIPCUtilities.parseStatus(-12));
    }
}
