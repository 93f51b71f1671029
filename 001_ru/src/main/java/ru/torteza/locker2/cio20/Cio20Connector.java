package ru.torteza.locker2.cio20;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.locker2.cio20.api.Cio20Api;
import ru.torteza.locker2.impl.vc.Connector;

/**
 * Keeps one board's port open: opens it when closed and asks the board's name; on an error the
 * port is closed, to be opened again on the next check.
 */
class Cio20Connector implements Connector {
    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.cio20.Cio20Connector");

    private final Cio20Api api;
    private final int boardId;

    Cio20Connector(Cio20Api api, int boardId) {
        this.api = api;
        this.boardId = boardId;
    }

    @Override
    public void ensureConnected() {
        try {
            if (!api.isOpen()) {
                log.info("Board {}: open connection", boardId);
                api.open();
            }
            api.getName();
        } catch (IOException e) {
            log.error("Board " + boardId + ": error on validate connection", e);
            api.close();
        }
    }
}
