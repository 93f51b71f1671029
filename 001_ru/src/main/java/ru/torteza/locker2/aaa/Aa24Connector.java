package ru.torteza.locker2.aaa;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.locker2.aaa.api.Aa24Protocol;
import ru.torteza.locker2.impl.vc.Connector;

/**
 * Keeps the shared bus open: opens it when closed; an error closes it, to be opened again on the
 * next check.
 */
class Aa24Connector implements Connector {
    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.aaa.Aa24Connector");

    private final Aa24Protocol protocol;

    Aa24Connector(Aa24Protocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void ensureConnected() {
        try {
            if (!protocol.isOpen()) {
                log.info("Try to open connection");
                protocol.open();
            }
        } catch (IOException e) {
            log.error("Error on open connection", e);
            protocol.close();
        }
    }
}
