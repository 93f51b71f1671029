/*
 * Checks that when onOpen fails after the port has opened, SerialConnection.open reports
 * DeviceNotOpenException instead of the IOException itself.
 */
package ru.torteza.hdw.base;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.io.serial.SerialPort;

class SerialConnectionTest {

    @Test
    void setupErrorAfterThePortOpensFailsTheOpen() {
        // open and close do nothing, so no real line is needed and a close during the failed open
        // is allowed.
        SerialPort port = new SerialPort("test") {
            @Override
            public void open() {
            }

            @Override
            public void close() {
            }
        };
        SerialConnection connection = new SerialConnection(port, LoggerFactory.getLogger("test")) {
            @Override
            protected void initialize() {
            }

            @Override
            protected void onOpen(SerialPort port) throws IOException {
                // Fails the setup step the way a device that never answers would.
                throw new IOException("No answer");
            }
        };
        assertThrows(DeviceNotOpenException.class, connection::open);
    }
}
