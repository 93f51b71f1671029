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
 * The shift check RpSystemKkmDriver2 runs before a receipt: a register that still reports its
 * shift closed after the shift was opened is reported as a failure.
 */
class RpSystemShiftStateTest {

    /** Answers every command with result 0; the status (0x11) always gives the mode "shift closed". */
    static final class Register extends SerialPort {
        final Queue<Byte> out = new ArrayDeque<>();

        Register() {
            super("fake-rpsystem");
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte data) {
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
    void shiftThatStaysClosedIsReported() {
        RpSystemKkmDriver2 driver = new RpSystemKkmDriver2(new Register(), new KkmOptions());
        assertThrows(IOException.class, () -> driver.printGroup(new GroupOperation(), new RenderData()));
    }
}
