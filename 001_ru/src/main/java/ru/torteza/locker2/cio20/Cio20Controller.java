/*
 * Drives one CIO-20 board through an Api: lines open by timed output pulses and the open state
 * comes from the inputs' bit mask.
 */
package ru.torteza.locker2.cio20;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.ioc.cio20.api.Api;
import ru.torteza.hdw.dev.ioc.IOControllerException;
import ru.torteza.locker2.impl.vc.Controller;

/**
 * One CIO-20 board: a line is opened by a pulse on its output (on, 300 ms, off); its state is the
 * board's input of the same number.
 */
class Cio20Controller implements Controller {
    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.cio20.Cio20Controller");
    /**
     * How long an output stays on to open its line.
     */
    private static final long PULSE_MS = 300L;

    private final Api api;
    private final int boardId;

    Cio20Controller(Api api, int boardId) {
        this.api = api;
        this.boardId = boardId;
    }

    @Override
    public int getBoardId() {
        return boardId;
    }

    @Override
    public Set<Integer> openLines(Set<Integer> lines) {
        log.info("Controller: {}, try to open lines: {}", boardId, lines);
        Set<Integer> opened = new TreeSet<>();
        // An interrupt ends the loop: lines not yet pulsed stay unopened, and the interrupt flag
        // is set again so the calling loop sees it.
        try {
            for (int line : lines) {
                try {
                    api.outNN(line, true);
                    try {
                        Thread.sleep(PULSE_MS);
                    } catch (InterruptedException e) {
                        try {
                            api.outNN(line, false);
                        } catch (IOControllerException e2) {
                            log.error("Error on open line " + line, e2);
                        }
                        throw e;
                    }
                    api.outNN(line, false);
                    opened.add(line);
                } catch (IOControllerException e) {
                    log.error("Error on open line " + line, e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return opened;
    }

    @Override
    public Set<Integer> readStatus() {
        try {
            int inputs = api.inputsInfo();
            Set<Integer> result = new TreeSet<>();
            // Only bits 0 to 19 are read; inputs 0b101 gives lines {0, 2}.
            for (int line = 0; line < 20; line++) {
                if ((inputs & 1 << line) != 0) result.add(line);
            }
            return result;
        } catch (IOControllerException e) {
            log.error("Error on get status on board " + boardId, e);
            // Null makes LockerImpl.readLines skip this board until a later read succeeds.
            return null;
        }
    }

    @Override
    public boolean isAlive() {
        try {
            api.getName();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void setLines(Set<Integer> lines) {
        // the board has no line set to take
    }
}
