package ru.torteza.locker2.avangard;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.locker2.avangard.api.AvangardProtocol;
import ru.torteza.locker2.impl.vc.Connector;

/**
 * Keeps the boards' port open: opens it when closed; an error on opening closes it, to be opened
 * again on the next check.
 */
class AvangardConnector implements Connector {
    private static final Logger log = LoggerFactory.getLogger("ru.torteza.locker2.avangard.AvangardConnector");

    private final AvangardProtocol protocol;

    AvangardConnector(AvangardProtocol protocol) {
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
