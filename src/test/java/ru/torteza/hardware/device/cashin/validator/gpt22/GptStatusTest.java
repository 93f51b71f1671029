/*
 * GptStatus is decoded from three bytes. First byte 0x85 means stacked with bill type 5 and not
 * idling, while 0x00 with 0x01 next is idling. A reject code, here 3, is given only when the
 * second byte is 0x10, and null otherwise. GptCashAcceptor throws IllegalStateException when
 * enabled a second time, and a third attempt must also throw within five seconds rather than
 * block.
 */
package ru.torteza.hardware.device.cashin.validator.gpt22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.SerialPort;

class GptStatusTest {

    @Test
    void idlingIsNotReportedWhileANoteIsStacked() {
        assertTrue(new GptStatus(new byte[]{0, 0x01, 0}, null).isIdling());
        GptStatus stacked = new GptStatus(new byte[]{(byte) 0x85, 0x01, 0}, null);
        assertFalse(stacked.isIdling());
        assertTrue(stacked.isStacked());
        // The bill type comes from the low bits of the first byte, 0x85 giving 5.
        assertEquals(5, stacked.getBillType());
    }

    @Test
    void rejectCodeOnlyWhenRejected() {
        // Without the reject flag 0x10 in the second byte, the same first byte gives no reject
        // code.
        assertNull(new GptStatus(new byte[]{0x03, 0, 0}, null).getRejectCode());
        assertEquals(3, new GptStatus(new byte[]{0x03, 0x10, 0}, null).getRejectCode());
    }

    @Test
    void anEnableRefusedAsRepeatedLeavesTheAcceptorUsable() {
        GptCashAcceptor acceptor = new GptCashAcceptor(new SerialPort("ttyGpt"), "RUB");
        acceptor.enable(Set.of(), Set.of());
        assertThrows(IllegalStateException.class, () -> acceptor.enable(Set.of(), Set.of()));
        // The preemptive timeout makes the test fail if this enable call blocks instead of
        // throwing.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> assertThrows(IllegalStateException.class, () -> acceptor.enable(Set.of(), Set.of())));
    }
}
