/*
 * Single-method contract taking an Event array, returning a boolean, throwing ConnectorException.
 */
package ru.torteza.srv.api.event;

import ru.torteza.srv.connector.ConnectorException;

public interface EventSender {
    boolean sendEvents(Event[] events) throws ConnectorException;
}
