package ru.torteza.hardware.device.print.drivers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

class EscPosPrinterTest {

    @Test
    void encoding858SelectsCodePage858() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Port port = (Port) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Port.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("write")) {
                        sent.write(args[0] instanceof byte[] ? (byte[]) args[0] : new byte[] {(Byte) args[0]});
                    }
                    return null;
                });
        EscPosPrinter<Port> printer = new EscPosPrinter<Port>(port) {
            @Override
            public PrinterStatus getStatus() {
                return null;
            }
        };
        PrintOptions options = new PrintOptions();
        options.setEncoding("858");
        printer.setConfig(options);
        byte[] all = sent.toByteArray();
        // ESC t 19: code page 858, the charset the text is then written in
        assertArrayEquals(new byte[] {0x1B, 't', 19}, Arrays.copyOfRange(all, all.length - 3, all.length));
    }

    @Test
    void sysfutureSendsEachLineOfTheReceipt() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        new SysfuturePrinter(recordingPort(sent)).setModel("Чек 1\nИтого: 100");
        assertEquals("Чек 1\r\nИтого: 100\r\n", sent.toString("866"));
    }

    @Test
    void textPrinterSendsEachLineOfTheText() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        new TextPrinter(recordingPort(sent), false).setModel("Чек 1\nИтого: 100");
        assertEquals("\u0001Чек 1\nИтого: 100\n", sent.toString("866"));
    }

    /** A serial line that keeps every byte written to it. */
    private static SerialPort recordingPort(ByteArrayOutputStream sent) {
        return new SerialPort("test") {
            @Override
            public void write(byte... data) {
                sent.write(data, 0, data.length);
            }

            @Override
            public void write(byte data) {
                sent.write(data);
            }
        };
    }
}
