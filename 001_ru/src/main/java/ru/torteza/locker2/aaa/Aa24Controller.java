/*
 * Adapts one AA24 board to the Controller interface by sending each request through the shared
 * Aa24Protocol under this board's address.
 */
package ru.torteza.locker2.aaa;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.locker2.aaa.api.Aa24Protocol;
import ru.torteza.locker2.impl.vc.Controller;

/**
 * One AA24 board on the shared bus.
 */
class Aa24Controller implements Controller {
    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.aaa.Aa24Controller");

    private final Aa24Protocol protocol;
    private final int boardId;

    Aa24Controller(Aa24Protocol protocol, int boardId) {
        this.protocol = protocol;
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
        // Lines are opened one at a time; a refusal or an I/O error is logged and that line is
        // left out, so the result is never null and an empty set means nothing opened.
        for (int line : lines) {
            try {
                if (protocol.openLine(boardId, line)) {
                    opened.add(line);
                } else {
                    log.error("Line {} is not opened", line);
                }
            } catch (IOException e) {
                log.error("Error on open line " + line, e);
            }
        }
        return opened;
    }

    @Override
    public Set<Integer> readStatus() {
        try {
            // A null return on an I/O error makes LockerImpl.readLines skip the board this round
            // and keep its last state.
            return protocol.readOpenLines(boardId);
        } catch (IOException e) {
            log.error("Error on get status on board " + boardId, e);
            return null;
        }
    }

    @Override
    public boolean isAlive() {
        try {
            // Alive means the ping got a valid answer; any I/O error, a checksum or address
            // mismatch included, counts as dead.
            protocol.ping(boardId);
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
