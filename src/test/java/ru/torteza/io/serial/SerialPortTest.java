package ru.torteza.io.serial;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import ru.torteza.io.Pty;

class SerialPortTest {

    @Test
    void aPortWhoseSpeedIsRefusedIsNotLeftHeld() throws Exception {
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        try (Pty pty = new Pty()) {
            SerialPort port = new SerialPort(pty.name(), new SerialParams(12345));
            assertThrows(IOException.class, port::open);
            port.putParams(new SerialParams(9600));
            port.open();
            port.close();
        }
    }
}
