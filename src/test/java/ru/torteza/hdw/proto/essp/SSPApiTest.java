package ru.torteza.hdw.proto.essp;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SSPApiTest {

    @Test
    void okAnswerPassesAndAnyOtherStatusThrowsWithItsCode() {
        assertDoesNotThrow(() -> SSPApi.checkResult(new byte[]{(byte) 0xF0}));
        SSPException ex = assertThrows(SSPException.class,
                () -> SSPApi.checkResult(new byte[]{(byte) 0xF8, 0x01}));
        assertEquals(0xF8, ex.getCode());
        assertEquals("Error error.0xF8", ex.getMessage());
    }
}
