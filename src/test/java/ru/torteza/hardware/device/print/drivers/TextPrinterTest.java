package ru.torteza.hardware.device.print.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.SerialPort;

class TextPrinterTest {

    @Test
    void sendsEachLineOfTheText() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SerialPort port = new SerialPort("test") {
            @Override
            public void write(byte... data) {
                sent.write(data, 0, data.length);
            }

            @Override
            public void write(byte data) {
                sent.write(data);
            }
        };
        new TextPrinter(port, false).setModel("Чек 1\nИтого: 100");
        assertEquals("\u0001Чек 1\nИтого: 100\n", sent.toString("866"));
    }
}
