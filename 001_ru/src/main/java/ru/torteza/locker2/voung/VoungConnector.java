/*
 * Keeps the shared Api connection usable: it opens the connection if it is closed, then probes it
 * by reading line states of its own board. Any IO failure is logged and closes the connection
 * rather than being thrown.
 */
package ru.torteza.locker2.voung;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.locker2.voung.api.Api;

class VoungConnector implements ru.torteza.locker2.impl.vc.Connector {

    private final static Logger log = LoggerFactory.getLogger("ru.torteza.locker2.ay.VoungConnector");
    private final Api api;
    private final int boardId;
    private final int baseIndex;

    public VoungConnector(Api api, int boardId, int baseIndex) {
        this.api = api;
        this.boardId = boardId;
        this.baseIndex = baseIndex;
    }

    @Override
    public void ensureConnected() {

        try {
            if (!api.isOpen()) {
                log.info("Try to open connection");
                api.open();
                log.info("Success");
            }
            // The result is discarded; the read serves only as a liveness probe, and failure lands
            // in the catch.
            api.readLineStates(this.boardId, baseIndex);
        } catch (IOException e) {
            log.error("Error on validate connection", e);
            log.error("Try to close connection");
            // Closing here lets the next call take the open branch again once isOpen reports
            // false.
            api.close();
            log.info("Closed");
        }

    }
}
