/*
 * Holds a buffered-credit reply: an event counter and the event pairs read with it, which
 * CoinAcceptorApi.readBufferedCredit always fills with exactly five entries.
 */
package ru.torteza.hdw.proto.cctalk.cvr;

import java.util.Arrays;

public class BufferedCredit {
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
        return "BufferedCredit[cnt=" + eventsCount + ",events=" + Arrays.toString(events) + ']';
    }
}
