/*
 * Adapts the hardware bridge's Logger interface to log4j, passing info and error messages
 * unchanged to the logger named "card".
 */
package ru.torteza.module.input.advanced.hdw;

import ru.torteza.hdwbridge.Logger;

/**
 * Журнал смарт-карт процессора сценария: пишет в журнал "card".
 */
public class CardLogger implements Logger {

    private final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("card");

    @Override
    public void info(Object message) {
        log.info(message);
    }

    @Override
    public void error(Object message) {
        log.error(message);
    }
}
