/*
 * Checks that the wafer validator driver, once enabled, sends its enable command again after the
 * serial line fails. WaferPort records the first byte of each write, counts writes matching the
 * enable pattern, throws an IOException from the first avaliable call only, and answers each read
 * with a fixed hex text line chosen by the last command byte. The test enables the driver before
 * starting its thread, then polls for about ten seconds until two enables are counted.
 */
package ru.torteza.hardware.device.cashin.validator.mdbwafer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import ru.torteza.io.ReadStrategy;
import ru.torteza.io.serial.Flow;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class DriverTest {

    /** A wafer that answers every command, but loses the line once on the first poll. */
    static final class WaferPort extends SerialPort {
        /**
         * Incremented from write and read by the test thread while the driver runs.
         */
        final AtomicInteger enables = new AtomicInteger();
        /**
         * Flipped by the first avaliable call, so exactly one IOException is thrown over the
         * port's life.
         */
        private final AtomicBoolean lost = new AtomicBoolean();
        /**
         * Holds the first byte of the latest write as 0..255; read uses it to pick the reply.
         */
        private volatile int lastCommand;

        WaferPort() {
            super("wafer");
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public void setFlow(Flow flow) {
        }

        @Override
        public void setRTS(boolean state) {
        }

        @Override
        public void setDTR(boolean state) {
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            // Masking with 0xFF keeps bytes above 0x7F positive so they compare correctly with int
            // literals such as 0x34.
            lastCommand = data[0] & 0xFF;
            // BILL TYPE with bill types 0..4 enabled and none held: the enable command
            if (data.length == 5 && lastCommand == 0x34 && data[2] == 0x1f && data[4] == 0x00) {
                enables.incrementAndGet();
            }
        }

        @Override
        public int avaliable() throws IOException {
            if (lost.compareAndSet(false, true)) {
                throw new IOException("line lost");
            }
            return 0;
        }

        @Override
        public byte[] read(ReadStrategy storage) {
            String reply;
            // The reply depends only on the command byte: 0x37 and 0x31 get fixed multi-byte
            // lines, and every other command gets 00.
            if (lastCommand == 0x37) {
                reply = "41 42 43 30 30 30 30 30 30 30 30 30 30 30 31 4D 4F 44 45 4C 30 30 30 30 30 30 30 01 00";
            } else if (lastCommand == 0x31) {
                reply = "01 00 01 00 01 02 00 64 00 00 FF 01 05 0A";
            } else {
                reply = "00";
            }
            // Each reply goes out as ASCII hex followed by CR LF.
            return (reply + "\r\n").getBytes(StandardCharsets.US_ASCII);
        }
    }

    @Test
    void anEnabledValidatorIsEnabledAgainAfterAConnectionError() throws Exception {
        WaferPort port = new WaferPort();
        Driver driver = new Driver(port, "RON");
        // Enabling before the thread starts means the driver is already enabled when the line
        // fails; empty sets are passed as both arguments.
        driver.enable(Collections.emptySet(), Collections.emptySet());
        Thread thread = new Thread(driver);
        thread.start();
        try {
            // Sleeps 100 ms per round for at most 100 rounds, about ten seconds, and stops as soon
            // as a second enable is counted.
            for (int i = 0; i < 100 && port.enables.get() < 2; i++) {
                Thread.sleep(100);
            }
        } finally {
            // Runs even if the wait is interrupted; the join waits at most five seconds for the
            // driver thread.
            thread.interrupt();
            thread.join(5000);
        }
        // Two enables are the first one and the one sent again after the IOException; the message
        // shows the count when fewer arrive.
        assertTrue(port.enables.get() >= 2, "enable sent " + port.enables.get() + " time(s)");
    }
}
