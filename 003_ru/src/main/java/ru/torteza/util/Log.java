package ru.torteza.util;

import org.apache.log4j.Logger;

/**
 * Static log of the EMV core: messages go to the log4j logger set by setLog4j, or nowhere before
 * that.
 */
public final class Log {

    private static volatile Logger log4j;

    private Log() {
    }

    public static void setLog4j(Logger logger) {
        log4j = logger;
    }

    public static void info(String msg) {
        Logger l = log4j;
        if (l != null) {
            l.info(msg);
        }
    }

    public static void debug(String msg) {
        Logger l = log4j;
        if (l != null) {
            l.debug(msg);
        }
    }
}
