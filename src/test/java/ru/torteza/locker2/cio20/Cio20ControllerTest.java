/*
 * Runs the CIO-20 controller over a scripted serial line. Checks the text commands it sends for a
 * line pulse, the inputs it reads back, and that an interrupted pulse still switches the output
 * off.
 */
package ru.torteza.locker2.cio20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

import ru.torteza.hardware.ioc.cio20.api.Api;
import ru.torteza.io.serial.Flush;
import ru.torteza.io.serial.SerialPort;

class Cio20ControllerTest {

    /**
     * A CIO-20 board on a scripted line with its unasked input reports on: each answer comes after
     * such a report (input 4 closed).
     */
    static final class Board extends SerialPort {
        final List<String> requests = new ArrayList<>();
        private byte[] answer = new byte[0];
        private int pos;

        Board() {
            super("cio20");
        }

        @Override
        public void flush(Flush flush) {
        }

        @Override
        public void write(byte... data) {
            String request = new String(data);
            requests.add(request);
            // Every request is answered with the inputs report first, plus an OK line for an out
            // command only. The report sets only position 4 of the twenty, which readStatus gives
            // back as input 4.
            answer = ("inputs=00001000000000000000\r" + (request.startsWith("out") ? "OK\r" : "")).getBytes();
            pos = 0;
        }

        @Override
        public byte[] read(int needs) {
            // Hands out one byte per call whatever is asked for, so reads walk the answer a byte
            // at a time; reading past the scripted answer throws.
            return new byte[] {answer[pos++]};
        }
    }

    /** The controller of board 1 on the given line, addressed by broadcast. */
    private static Cio20Controller controllerOn(Board board) {
        // Skips the test unless the native library for the JVM's bit width is on the class path.
        assumeTrue(SerialPort.class.getResource("/ru/torteza/io/libs/commlogic-"
                + System.getProperty("sun.arch.data.model") + ".so") != null, "the commlogic stand-in is built with gcc");
        Api api = new Api(board, Logger.getLogger("test"));
        api.setBroadcast(true);
        return new Cio20Controller(api, 1);
    }

    @Test
    void lineIsOpenedThroughTheBoardConnector() throws Exception {
        Board board = new Board();
        Cio20Controller controller = controllerOn(board);
        assertEquals(Set.of(5), controller.openLines(Set.of(5)));
        assertEquals(List.of("out05=1\r", "out05=0\r"), board.requests);
        assertEquals(Set.of(4), controller.readStatus());
    }

    @Test
    void aStopDuringThePulseSwitchesTheOutputOff() throws Exception {
        Board board = new Board();
        Cio20Controller controller = controllerOn(board);
        // With the interrupt flag already set, the pulse is cut short. No line is reported open,
        // the flag stays set and the off command still follows the on command.
        Thread.currentThread().interrupt();
        try {
            assertEquals(Set.of(), controller.openLines(Set.of(5)));
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            // Clears the flag so it does not leak into later tests run on this thread.
            Thread.interrupted();
        }
        assertEquals(List.of("out05=1\r", "out05=0\r"), board.requests);
    }
}
