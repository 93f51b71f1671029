package ru.torteza.daemon.alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a fault of the point that staff must look at (a cell that did not open, ...).
 */
public final class Alerts {

    private static final Logger log = LoggerFactory.getLogger("ru.torteza.daemon.alert");

    private Alerts() {
    }

    public static void report(String message) {
        log.warn("ALERT: {}", message);
    }
}
