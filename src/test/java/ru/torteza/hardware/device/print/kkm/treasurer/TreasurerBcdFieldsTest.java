package ru.torteza.hardware.device.print.kkm.treasurer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.utils.ByteUtils;

/**
 * The BCD fields of TreasurerKkmDriver's frames (the port itself needs the native library): the
 * passwords and sums go out packed, the factory number and build come back as their digits; a
 * TLV record carries the tag it is given.
 */
class TreasurerBcdFieldsTest {

    @Test
    void passwordsAndSumsArePackedAndNumbersReadBack() {
        // the default FP password 0x1e is decimal 30, sent as 4 BCD bytes
        assertArrayEquals(new byte[] {0x00, 0x00, 0x00, 0x30}, ByteUtils.toBcd(0x1e, 4));
        // a sum of 123456 kopecks in the 5 bytes of the payment frame
        assertArrayEquals(new byte[] {0x00, 0x00, 0x12, 0x34, 0x56}, ByteUtils.toBcd(123456, 5));
        // bytes 10..13 of the long state reply give the factory number
        assertEquals("00123456", ByteUtils.toHexString((byte) 0x00, (byte) 0x12, (byte) 0x34, (byte) 0x56));
        assertEquals(1234, Integer.parseInt(ByteUtils.toHexString((byte) 0x12, (byte) 0x34)));
    }

    @Test
    void aTlvRecordCarriesItsTag() {
        // tag 1021 (0x03FD) and length 2, both little endian, then the value
        assertArrayEquals(new byte[] {(byte) 0xFD, 0x03, 0x02, 0x00, 0x41, 0x42},
                TlvEncoder.encode(1021, new byte[] {0x41, 0x42}));
    }
}
