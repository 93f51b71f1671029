/*
 * CoinPort keeps the last frame written and chooses its reply by it. Only a frame asking for
 * sub-command 0x0f 0x05 gets the six-byte diagnostic reply; every other read gets identity text.
 * So readDiagnosticStatus gives status 3 and sub-status 0 only if it sends that sub-command.
 */
package ru.torteza.hardware.device.cashin.coin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class CurrenzaC2DriverTest {

    /** Answers sub-command 0x0f 0x00 with an identity and 0x0f 0x05 with diagnostic status 03 00. */
    static final class CoinPort extends SerialPort {
        /**
         * Empty until the first write, so a read before any write gets the identity reply.
         */
        private byte[] last = new byte[0];

        CoinPort() {
            super("coin");
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            last = data;
        }

        @Override
        public byte[] read() {
            // The frame must be exactly four bytes with 0x0f at index 2 and 0x05 at index 3.
            if (last.length == 4 && last[2] == 0x0f && last[3] == 0x05) {
                return new byte[]{0x00, 0x03, 0x00, 0x00, 0x01, 0x00};
            }
            return "CNI000000000001C2MODEL00000001".getBytes();
        }
    }

    @Test
    void diagnosticStatusAsksForTheDiagnosticSubCommand() throws Exception {
        DiagnosticStatus status = new CurrenzaC2Driver(new CoinPort(), Logger.getLogger("test")).readDiagnosticStatus();
        assertEquals(3, status.getStatus());
        assertEquals(0, status.getSubStatus());
    }
}
