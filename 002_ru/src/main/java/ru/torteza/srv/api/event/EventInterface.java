/*
 * Declares one operation that sends an array of events.
 */
package ru.torteza.srv.api.event;

import ru.torteza.srv.connector.ConnectorException;

public interface EventInterface
{
    boolean sendEvents(Event[] events) throws ConnectorException;
}
