/*
 * Prints a payment receipt through the serial ESC/POS printer that PrinterFactory builds and
 * checks the exact bytes a pseudo-terminal receives. The Printer thread reads the pty one byte at
 * a time, keeps everything, and answers 0x12 after each DLE EOT n. The test points app.home at a
 * temporary directory, connects, and prints. It then polls the received bytes until the cut
 * appears or five seconds pass, and compares the set-up prefix and the decoded text. app.home is
 * restored after each test.
 */
package ru.torteza.hardware.device.print;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.io.Pty;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.Operation;
import ru.torteza.reference.service.Service;

/**
 * A payment receipt printed on a serial ESC/POS printer that the kiosk's PrinterFactory makes.
 * The printer is a pseudo-terminal: it answers the real-time status requests (DLE EOT n) and keeps
 * what the driver sends.
 */
class PosPrinterPtyTest {

    /**
     * Captured when the instance is created, before the test overwrites app.home, so
     * restoreAppHome can put back the old value or its absence.
     */
    private final String appHome = System.getProperty("app.home");

    @AfterEach
    void restoreAppHome() {
        // A null value means the property was unset before; System.setProperty would throw on
        // null, so clearing restores that state.
        if (appHome == null) {
            System.clearProperty("app.home");
        } else {
            System.setProperty("app.home", appHome);
        }
    }

    /** The printer: every byte it gets is kept; a status request is answered "ready". */
    static final class Printer extends Thread {
        final Pty pty;
        /**
         * Shared with the test thread; run and received both access it under the Printer's
         * monitor.
         */
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        Printer(Pty pty) {
            super("fake-escpos");
            this.pty = pty;
            setDaemon(true);
        }

        /**
         * Synchronized with the block in run, so the test gets a consistent copy and never a
         * buffer mid-write.
         */
        synchronized byte[] received() {
            return got.toByteArray();
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    // Each read asks for one byte; an IOException is treated as nothing sent, and
                    // the loop checks interruption again.
                    byte b = pty.read(1, 200)[0];
                    synchronized (this) {
                        got.write(b);
                        byte[] all = got.toByteArray();
                        int n = all.length;
                        // The check looks at the third- and second-to-last bytes because DLE EOT
                        // takes one more byte, n; for 10 04 01, the answer goes out only once 01
                        // has arrived.
                        if (n >= 3 && all[n - 3] == 0x10 && all[n - 2] == 0x04) {
                            pty.write((byte) 0x12); // DLE EOT n: online, no error, paper present
                        }
                    }
                } catch (IOException timeout) {
                    // nothing sent: wait on
                }
            }
        }
    }

    /**
     * Linear search that returns the start of the first match of part in data, or -1; an empty
     * part matches at once at 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    @Timeout(20)
    void receiptReachesThePrinterAsEscPos(@TempDir Path home) throws Exception {
        // Skips the test, rather than failing it, when native pty support is not available.
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        // Points app.home at a fresh temporary directory for this run; the @AfterEach method puts
        // it back.
        System.setProperty("app.home", home.toString());
        Service service = new Service(7);
        // The Cyrillic name must survive encoding and be found again in the text decoded as 866.
        service.setName("Связь");
        Operation operation = new Operation();
        operation.setService(service);
        operation.setCheckNumber(42);
        operation.getTitles().put("id1", "Phone");
        operation.getViews().put("id1", "9001234567");
        RenderData data = new RenderData();
        // The render data carries the device class of the same printer type the factory is asked
        // to build.
        data.setDeviceClass(DeviceType.GenericPosPrinter.getDeviceClass());

        try (Pty pty = new Pty()) {
            Printer device = new Printer(pty);
            device.start();
            // The factory gets a SerialPort opened by the pty's name, so the driver talks to the
            // Printer thread over the pseudo-terminal.
            Printer2 printer = PrinterFactory.createPrinter(DeviceType.GenericPosPrinter, new SerialPort(pty.name()), new PrintOptions());
            try {
                printer.connect();
                // This ready state depends on the 0x12 answers the Printer thread gives to status
                // requests during connect.
                assertTrue(printer.getRenderer().isReady(), "status bytes 0x12 read as ready");
                printer.printOperation(operation, data);
                // LF then ESC m is the cut that ends the receipt; polling stops once it appears.
                byte[] cut = {0x0A, 0x1B, 0x6D};
                long end = System.currentTimeMillis() + 5000;
                byte[] got = device.received();
                // Polls every 20 ms for up to five seconds; if the cut never arrives, the
                // assertions below run on whatever was received.
                while (indexOf(got, cut) < 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    got = device.received();
                }
                // four status requests, then the set-up: print width 57 x 8 dots, left margin 0,
                // code page 17 (866)
                byte[] setUp = {0x10, 0x04, 1, 0x10, 0x04, 2, 0x10, 0x04, 3, 0x10, 0x04, 4,
                        0x1D, 0x57, (byte) 0xC8, 0x01, 0x1D, 0x4C, 0, 0, 0x1B, 0x74, 17};
                // Only the first setUp.length bytes are compared, and the full received dump
                // serves as the failure message.
                assertArrayEquals(setUp, Arrays.copyOf(got, setUp.length), Arrays.toString(got));
                // The rest after the set-up is decoded with the 866 charset so the Cyrillic text
                // can be matched.
                String text = new String(got, setUp.length, got.length - setUp.length, "866");
                assertTrue(text.contains("Связь") && text.contains("42") && text.contains("Phone: 9001234567\n"), text);
                // the scroll (4 x a space and the driver's line break, LF), then line feed and cut
                assertTrue(text.endsWith(" \n \n \n \n\n\u001bm"), text);
            } finally {
                // In finally so the driver is cancelled even when an assertion fails; the Printer
                // thread is then interrupted and joined for up to two seconds.
                printer.cancel();
                device.interrupt();
                device.join(2000);
            }
        }
    }
}
