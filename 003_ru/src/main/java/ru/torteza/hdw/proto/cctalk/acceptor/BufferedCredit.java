/*
 * Immutable holder for a buffered credit reply: the event counter and the array of event pairs
 * that readBufferedCredit fills. The array is stored and returned as the same reference, not
 * copied.
 */
package ru.torteza.hdw.proto.cctalk.acceptor;

import java.util.Arrays;

public final class BufferedCredit {
    private final int eventsCount;
    private final EventPair[] events;

    public BufferedCredit(int eventsCount, EventPair[] events) {
        this.eventsCount = eventsCount;
        this.events = events;
    }

    public EventPair[] getEvents() {
        return events;
    }

    public int getEventsCount() {
        return eventsCount;
    }

    @Override
    public String toString() {
        return "BufferedCredit{" +
                "eventsCount=" + eventsCount +
                ", events=" + Arrays.toString(events) +
                '}';
    }
}
