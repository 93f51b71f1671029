package ru.torteza.hardware.device.print.kkm.shtrih;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.torteza.application.kkm.KkmPrintPolicy;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Pty;
import ru.torteza.io.serial.SerialPort;

/**
 * The print queue's idle poll of a Shtrih fiscal register (last receipt number, then the
 * status), through the register driver that the kiosk's PrinterFactory makes. The register is a
 * pseudo-terminal speaking the driver's protocol: ENQ is answered NAK (ready), a frame (STX, length,
 * command, password, data, XOR check byte) ACK, then the answer frame (command, error, data).
 */
public class ShtrihPtyTest {

    public static final class Register extends Thread {
        final Pty pty;
        public final List<byte[]> frames = new CopyOnWriteArrayList<>();

        public Register(Pty pty) {
            super("fake-shtrih");
            this.pty = pty;
            setDaemon(true);
        }

        static byte lrc(byte[] f, int from, int to) {
            byte x = 0;
            for (int i = from; i < to; i++) {
                x ^= f[i];
            }
            return x;
        }

        void answer(int cmd, byte... data) throws IOException {
            byte[] f = new byte[data.length + 5];
            f[0] = 0x02;
            f[1] = (byte) (data.length + 2);
            f[2] = (byte) cmd;
            f[3] = 0; // no error
            System.arraycopy(data, 0, f, 4, data.length);
            f[f.length - 1] = lrc(f, 1, f.length - 1);
            pty.write(f);
        }

        @Override
        public void run() {
            while (!isInterrupted()) {
                try {
                    int b = pty.read(1, 200)[0];
                    if (b == 0x05) {
                        pty.write((byte) 0x15); // ENQ -> NAK: ready for a command
                    } else if (b == 0x02) {
                        int len = pty.read(1, 500)[0] & 0xff;
                        byte[] f = new byte[len + 3];
                        f[0] = 0x02;
                        f[1] = (byte) len;
                        System.arraycopy(pty.read(len + 1, 500), 0, f, 2, len + 1);
                        if (lrc(f, 1, f.length - 1) != f[f.length - 1]) {
                            pty.write((byte) 0x15);
                            continue;
                        }
                        frames.add(f);
                        pty.write((byte) 0x06);
                        int cmd = f[2] & 0xff;
                        byte[] data = new byte[cmd == 0x11 ? 48 : cmd == 0x10 ? 16 : cmd == 0xFC ? 8 : 3];
                        data[0] = 30; // operator
                        if (cmd == 0x10) {
                            data[1] = 0x02; // flags: paper roll sensor set (not near end)
                            data[3] = 2;    // mode: shift open
                            data[4] = 1;    // submode: paper out
                        } else if (cmd == 0x1B) {
                            data[1] = 41;   // operating register 0x98: receipts so far
                        }
                        answer(cmd, data);
                    }
                } catch (IOException timeout) {
                    // nothing sent: wait on
                }
            }
        }
    }

    @Test
    @Timeout(20)
    void idlePollReadsTheReceiptNumberAndThePaperOut() throws Exception {
        Assumptions.assumeTrue(Pty.nativePortsBuilt(), "the commlogic stand-in is not built");
        try (Pty pty = new Pty()) {
            Register register = new Register(pty);
            register.start();
            Printer2 kkm = PrinterFactory.createKkmPrinter(DeviceType.ShtrihKkm, new SerialPort(pty.name()), false,
                    new KkmOptions(), new KkmPrintPolicy());
            try {
                kkm.connect();
                assertEquals(42, kkm.getStatusCode(), "the next receipt number");
                PrinterStatus status = kkm.getRenderer();
                assertTrue(status.isPaperEnd());
                assertFalse(status.isPaperNearEnd());
                assertTrue(status.isOnline());
                assertFalse(status.isReady());
                // operating register 0x98 read with the operator password 30
                assertArrayEquals(new byte[] {0x02, 0x06, 0x1B, 30, 0, 0, 0, (byte) 0x98, (byte) 0x9B}, register.frames.get(0));
                assertEquals(0x10, register.frames.get(1)[2], "short status");
            } finally {
                kkm.cancel();
                register.interrupt();
                register.join(2000);
            }
        }
    }
}
