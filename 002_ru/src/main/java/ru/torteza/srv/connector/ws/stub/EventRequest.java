/*
 * JAXB wrapper holding the events array for the eventRequest type. The setter and getter share the
 * same array reference with the caller.
 */
package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import ru.torteza.srv.api.event.Event;

/**
 * Request wrapper of the events sent to the server; each is a repeated "events" element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "eventRequest")
public class EventRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "events")
    private Event[] events;

    public EventRequest() {
    }

    public Event[] getEvents() {
        return events;
    }

    public void setEvents(Event[] events) {
        this.events = events;
    }

    @Override
    public String toString() {
        // Arrays.toString calls each Event's toString, so the text grows with the batch size; a
        // null array prints as null.
        return "EventRequest{" + "events=" + java.util.Arrays.toString(events) + '}';
    }
}
