/*
 * Drives one board through the shared Api: opening lines with retries, reading free-line states
 * and probing whether the board answers. Every request uses boardId plus baseIndex as the address.
 * openLines makes up to three passes, 250 ms apart and bounded by three seconds, and retries only
 * lines not yet opened. Status reads and openLines return null on IO failure, and setLines ignores
 * its input.
 */
package ru.torteza.locker2.voung;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.time.WaitHandle;
import ru.torteza.hdw.time.WaitHandleFactory;
import ru.torteza.locker2.voung.api.Api;
import ru.torteza.locker2.impl.vc.Controller;

class VoungController implements Controller {

    private final static Logger log = LoggerFactory.getLogger("ru.torteza.locker2.ay.VoungController");
    private final Api api;
    private final int boardId;
    private final int baseIndex;

    public VoungController(Api api, int boardId, int baseIndex) {
        this.api = api;
        this.boardId = boardId;
        this.baseIndex = baseIndex;
    }

    @Override
    public int getBoardId() {
        return boardId;
    }

    @Override
    public Set<Integer> openLines(Set<Integer> lines) {
        log.info("Controller: {} , try to open lines: {}", boardId, lines);
        try {
            final WaitHandle handle = WaitHandleFactory.start();
            // TreeSet keeps the returned line numbers sorted.
            final Set<Integer> opened = new TreeSet<>();
            // For example, with lines {1,2}, if 1 opens and 2 fails on pass one, pass two retries
            // only 2.
            for (int repeats = 0; repeats < 3; repeats++) {
                // Once 3 seconds have passed since the first attempt, retrying stops and the
                // lines opened so far are returned.
                if (handle.isElapsed(3L, TimeUnit.SECONDS)) break;
                for (final int line : lines) {
                    if (opened.contains(line)) continue;

                    log.info("    Try open #{}", line);
                    if (api.openLine(boardId, baseIndex, line)) {
                        log.info("        Success!");
                        opened.add(line);
                    } else {
                        log.error("        Error");
                    }
                }
                if (opened.containsAll(lines)) {
                    // The method returns as soon as all lines are open, so the sleep below is
                    // skipped.
                    return opened;
                }
                // This sleep also runs after the third pass, adding 250 ms before a partial result
                // is returned.
                Thread.sleep(250L);
            }
            // This may be a partial or empty set; only the IO and interrupt paths give null.
            return opened;
        } catch (IOException e) {
            log.error("Error on open", e);
        } catch (InterruptedException e) {
            log.info("Interrupted");
            // The interrupt flag is restored so callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public Set<Integer> readStatus() {
        try {
            // The set holds the indices of lines whose state byte was zero.
            return api.readLineStates(this.boardId, baseIndex);
        } catch (IOException e) {
            log.error("Error on get status on board " + boardId, e);
            return null;
        }
    }

    @Override
    public boolean isAlive() {
        try {
            // Only IOException counts as dead; runtime errors from the Api propagate.
            this.api.readLineStates(boardId, baseIndex);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void setLines(Set<Integer> deviceInfos) {
        // Ничего не делает

    }
}
