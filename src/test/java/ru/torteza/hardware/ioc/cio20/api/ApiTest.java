/*
 * Drives the cio20 Api over Board, a SerialPort whose writes pick a scripted answer and whose
 * reads return it one byte at a time. The tests check the CR-ended command text, the parsing of
 * the inputs answer, and that an error answer or an out-of-range timeout is refused.
 */
package ru.torteza.hardware.ioc.cio20.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.hdw.dev.ioc.IOControllerException;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class ApiTest {

    /** A board on a scripted line: each CR-ended request gets its answer from the table. */
    static final class Board extends SerialPort {
        private final Map<String, String> answers;
        /**
         * Every request exactly as written, CR included, so the test can check the command text.
         */
        final List<String> requests = new ArrayList<>();
        private byte[] answer = new byte[0];
        private int pos;

        Board(Map<String, String> answers) {
            super("cio20");
            this.answers = answers;
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            String request = new String(data);
            requests.add(request);
            // The answer is looked up by the request without its CR and gets its own CR, which
            // ends the reply; pos starts again at 0 for every request.
            answer = (answers.get(request.trim()) + "\r").getBytes();
            pos = 0;
        }

        @Override
        public byte[] read(int needs) {
            // Returns one byte per call whatever count is asked for; reading past the end of the
            // answer throws ArrayIndexOutOfBoundsException.
            return new byte[]{answer[pos++]};
        }
    }

    @Test
    void commandsEndWithCrAndAnswersAreParsed() throws Exception {
        assumeTrue(SerialPort.class.getResource("/ru/torteza/io/libs/commlogic-"
                + System.getProperty("sun.arch.data.model") + ".so") != null, "the commlogic stand-in is built with gcc");
        Board board = new Board(Map.of("inputs?", "inputs=01010000000000000001", "out05=1", "OK", "out06=0", "ERR"));
        Api api = new Api(board, Logger.getLogger("test"));
        // Character i of the input string sets bit i, so the 1s at positions 1, 3 and 19 give 2 |
        // 8 | 1 << 19.
        assertEquals(2 | 8 | 1 << 19, api.inputsInfo());
        api.outNN(5, true);
        // An ERR answer makes outNN throw IOControllerException, while OK lets it return.
        assertThrows(IOControllerException.class, () -> api.outNN(6, false));
        assertEquals(List.of("inputs?\r", "out05=1\r", "out06=0\r"), board.requests);
    }

    @Test
    void timeoutOutsideTheRangeIsRefused() {
        // No port is given, so neither setTimeout call may touch the line; 10001 is refused and
        // 200 is taken.
        Api api = new Api(null, Logger.getLogger("test"));
        assertThrows(IllegalArgumentException.class, () -> api.setTimeout(10001));
        api.setTimeout(200);
    }
}
