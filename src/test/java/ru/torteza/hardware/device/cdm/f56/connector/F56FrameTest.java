/*
 * Checks three framing pieces: the CRC of a known ASCII string, the exact bytes a status request
 * writes, and that a request header refuses a bit 6 setting that does not match its data.
 */
package ru.torteza.hardware.device.cdm.f56.connector;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.cdm.f56.request.command.NoDataRequest;
import ru.torteza.hardware.device.cdm.f56.request.command.StatusRequest;

class F56FrameTest {

    @Test
    void crcIsTheReflected16BitCrcOfTheFrame() throws Exception {
        CrcOperator crc = new CrcOperator();
        for (byte b : "123456789".getBytes(StandardCharsets.US_ASCII)) {
            crc.operate(b);
        }
        // The nine ASCII bytes 1 to 9, fed to operate one at a time, must give 0x2189.
        assertEquals(0x2189, crc.getCrc());
    }

    @Test
    void statusRequestIsHeaderThenTerminator() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StatusRequest().sendTo(b -> out.write(b));
        assertArrayEquals(new byte[]{0x00, 0x01, 0x1C}, out.toByteArray());
    }

    @Test
    void headerBit6MustMatchThePresenceOfDh2() {
        // 0x40 sets bit 6, and pairing it with 0x01 must make the constructor throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new NoDataRequest(0x40, 0x01));
    }
}
