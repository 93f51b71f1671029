package ru.torteza.hardware.device.print.kkm.rpsytem;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.jupiter.api.Test;

import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

/**
 * Text lines sent through RpSystemPrinter (command 0x17 of RpSystemKkmDriver): a line the register
 * refuses is not taken as printed.
 */
class RpSystemPrinterTest {

    /** Acknowledges each command frame and answers it with the given result code. */
    static final class Register extends SerialPort {
        final int code;
        final Queue<Byte> out = new ArrayDeque<>();

        Register(int code) {
            super("fake-rpsystem");
            this.code = code;
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            if (data.length > 2 && data[0] == 0x02) {
                // ACK, then STX, LEN, the command, the result code and the LRC of LEN..code
                byte[] answer = {0x06, 0x02, 0x02, data[2], (byte) code, 0};
                answer[5] = (byte) (answer[2] ^ answer[3] ^ answer[4]);
                for (byte b : answer) {
                    out.add(b);
                }
            }
        }

        @Override
        public void write(byte data) {
            // ACK or NAK to the answer
        }

        @Override
        public byte[] read(int needs) throws IOException {
            byte[] res = new byte[needs];
            for (int i = 0; i < needs; i++) {
                if (out.isEmpty()) {
                    throw new IOException("no answer");
                }
                res[i] = out.poll();
            }
            return res;
        }
    }

    @Test
    void refusedLineIsReported() {
        // any nonzero result: the register did not print the line
        RpSystemPrinter printer = new RpSystemPrinter(new RpSystemKkmDriver(new Register(0x6B)));
        assertThrows(IOException.class, () -> printer.printText("Receipt line", 0));
    }
}
