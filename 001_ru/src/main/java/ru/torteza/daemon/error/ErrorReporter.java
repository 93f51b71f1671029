package ru.torteza.daemon.error;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records an error that was handled but must not pass unseen.
 */
public final class ErrorReporter {

    private static final Logger log = LoggerFactory.getLogger("ru.torteza.daemon.error");

    private ErrorReporter() {
    }

    public static void report(Throwable error) {
        log.error("Reported error", error);
    }
}
