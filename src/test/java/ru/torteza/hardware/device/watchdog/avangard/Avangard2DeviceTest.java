package ru.torteza.hardware.device.watchdog.avangard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.torteza.io.Pty;
import ru.torteza.io.serial.SerialPort;

/**
 * The watchdog board (a pseudo-terminal) must be pinged without anyone asking: the device made on
 * its port sends the counter request on its own.
 */
class Avangard2DeviceTest {

    @Test
    @Timeout(20)
    void theDevicePingsTheBoardOnItsOwn() throws Exception {
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        try (Pty pty = new Pty()) {
            new Avangard2Device(new SerialPort(pty.name()));
            try {
                byte[] ping = Avangard2Transport.frame(0x04, null);
                assertArrayEquals(ping, pty.read(ping.length, 5000));
            } finally {
                for (Thread th : Thread.getAllStackTraces().keySet()) {
                    if (th.getName().equals("Avangard2 pinger")) {
                        th.interrupt();
                        th.join(5000);
                    }
                }
            }
        }
    }
}
