/*
 * Adapts one Avangard board to the Controller interface through the shared AvangardProtocol, which
 * puts this board's address in each request.
 */
package ru.torteza.locker2.avangard;

import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.locker2.avangard.api.AvangardProtocol;
import ru.torteza.locker2.impl.vc.Controller;

/**
 * One Avangard board of lineCount lines on the shared port.
 */
class AvangardController implements Controller {
    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.avangard.AvangardController");

    private final AvangardProtocol protocol;
    private final int boardId;
    /**
     * Bounds how many reply bits readStatus turns into lines; bits past it are ignored.
     */
    private final int lineCount;

    AvangardController(AvangardProtocol protocol, int boardId, int lineCount) {
        this.protocol = protocol;
        this.boardId = boardId;
        this.lineCount = lineCount;
    }

    @Override
    public int getBoardId() {
        return boardId;
    }

    @Override
    public Set<Integer> openLines(Set<Integer> lines) {
        log.info("Controller: {}, try to open lines: {}", boardId, lines);
        Set<Integer> opened = new TreeSet<>();
        // Each line gets its own request; a refused line or an I/O error is logged and left out,
        // so the set is never null.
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
            // On an I/O error the null return makes LockerImpl.readLines skip this board this
            // round.
            return protocol.readOpenLines(boardId, lineCount);
        } catch (IOException e) {
            log.error("Error on get status on board " + boardId, e);
            return null;
        }
    }

    @Override
    public boolean isAlive() {
        try {
            // Any I/O error of the ping, a reply for another board address included, counts as
            // dead.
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
