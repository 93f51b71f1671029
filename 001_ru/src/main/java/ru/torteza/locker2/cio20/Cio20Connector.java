package ru.torteza.locker2.cio20;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.ioc.cio20.api.Api;
import ru.torteza.hdw.dev.ioc.IOControllerException;
import ru.torteza.locker2.impl.vc.Connector;

/**
 * Keeps one board's port open: opens it when closed, sets the board's unasked input reports on or
 * off (autodetectin) and asks the board's name; on an error the port is closed, to be opened again
 * on the next check.
 */
class Cio20Connector implements Connector {
    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.cio20.Cio20Connector");

    private final Api api;
    private final boolean broadcast;
    private final int boardId;
    private boolean open;

    Cio20Connector(Api api, boolean broadcast, int boardId) {
        this.api = api;
        this.broadcast = broadcast;
        this.boardId = boardId;
    }

    @Override
    public void ensureConnected() {
        try {
            if (!open) {
                log.info("Board {}: open connection", boardId);
                api.open();
                open = true;
                api.autodetectin(broadcast);
            }
            api.getName();
        } catch (IOException | IOControllerException e) {
            log.error("Board " + boardId + ": error on validate connection", e);
            api.close();
            open = false;
        }
    }
}
