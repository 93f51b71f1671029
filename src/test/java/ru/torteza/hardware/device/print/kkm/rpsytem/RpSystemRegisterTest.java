package ru.torteza.hardware.device.print.kkm.rpsytem;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;

/**
 * What an RP System register answers is not taken as success when it is none: a text line it
 * refuses (command 0x17 through RpSystemPrinter), and a shift that stays closed after
 * RpSystemKkmDriver2 opened it.
 */
class RpSystemRegisterTest {

    /**
     * Acknowledges each command frame and answers it with the given result code; the status (0x11)
     * always gives the mode "shift closed".
     */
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
        public void write(byte data) {
            // ACK or NAK to the answer
        }

        @Override
        public void write(byte... data) {
            if (data.length > 2 && data[0] == 0x02) {
                // STX, LEN, the command, the result code, the data, then the LRC of LEN..data
                byte[] body = new byte[data[2] == 0x11 ? 65 : 0];
                if (body.length > 0) {
                    body[12] = 4; // mode: shift closed
                }
                byte[] answer = new byte[body.length + 5];
                answer[0] = 0x02;
                answer[1] = (byte) (body.length + 2);
                answer[2] = data[2];
                answer[3] = (byte) code;
                System.arraycopy(body, 0, answer, 4, body.length);
                byte lrc = answer[1];
                for (int i = 2; i < answer.length - 1; i++) {
                    lrc ^= answer[i];
                }
                answer[answer.length - 1] = lrc;
                out.add((byte) 0x06);
                for (byte b : answer) {
                    out.add(b);
                }
            }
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

    @Test
    void shiftThatStaysClosedIsReported() {
        RpSystemKkmDriver2 driver = new RpSystemKkmDriver2(new Register(0), new KkmOptions());
        assertThrows(IOException.class, () -> driver.printGroup(new GroupOperation(), new RenderData()));
    }
}
