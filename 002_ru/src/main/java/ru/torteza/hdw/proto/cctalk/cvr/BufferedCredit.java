/*
 * Value holder for one buffered-credit reply: the event counter and the event pairs read with it,
 * built by CoinAcceptorApi.readBufferedCredit.
 */
package ru.torteza.hdw.proto.cctalk.cvr;

import java.util.Arrays;

import ru.torteza.hdw.proto.cctalk.acceptor.EventPair;

public class BufferedCredit {
    private final int eventsCount;
    /**
     * The array is stored and returned by reference without copying, so edits made through
     * getEvents also show in toString.
     */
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
