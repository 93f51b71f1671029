/*
 * Writes job outcomes to the "ru.torteza.daemon.events" logger: messages at info level prefixed
 * "Event:", throwables at error level with their stack trace.
 */
package ru.torteza.daemon.events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the outcome of the daemon's background jobs.
 */
public final class EventReporter {

    private static final Logger log = LoggerFactory.getLogger("ru.torteza.daemon.events");

    private EventReporter() {
    }

    public static void message(String message) {
        log.info("Event: {}", message);
    }

    public static void error(Throwable error) {
        log.error("Event error", error);
    }
}
