/*
 * Checks how ResponseBasic reads the error register from raw response bytes and how
 * CasseteStatistic reads a one-byte counter.
 */
package ru.torteza.hardware.device.cdm.f56.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.cdm.f56.response.commandspecified.VoidResponse;
import ru.torteza.hardware.device.cdm.f56.response.data.CasseteStatistic;
import ru.torteza.hardware.device.cdm.f56.response.data.ErrorReg;

class ResponseBasicTest {

    @Test
    void errorRegisterIsBytes9To11BigEndian() {
        // All 0x27 bytes start as zero, so only the two bytes set below affect the register.
        byte[] data = new byte[0x27];
        data[9] = 0x01;          // bit 16: abnormal box 1
        data[11] = (byte) 0x82;  // CPERR and JAMER
        ResponseBasic<VoidResponse> response = new ResponseBasic<>(new VoidResponse());
        response.initData(data);

        ErrorReg reg = response.getErrorReg();
        // Bytes 9 to 11 read big-endian give 0x010082: the top byte yields abnormal box 1, and the
        // low byte carries the two flags, while CCNTR stays clear.
        assertEquals(1, reg.getAbnormalBox());
        assertTrue(reg.hasFlag(ErrorReg.JAMER) && reg.hasFlag(ErrorReg.CPERR));
        assertFalse(reg.hasFlag(ErrorReg.CCNTR));
    }

    @Test
    void aCassetteCounterOf200ReadsAs200() {
        byte[] data = new byte[16];
        // Java stores (byte) 200 as -56, so getting 200 back proves the counter is read unsigned.
        data[CasseteStatistic.NUMBER_OF_PICK_RETRIES] = (byte) 200;
        assertEquals(200, new CasseteStatistic(data, 0).getValue(CasseteStatistic.NUMBER_OF_PICK_RETRIES));
    }
}
