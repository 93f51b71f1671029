/*
 * Holds one reading of a coin acceptor's credit buffer: its event counter and the event list it
 * returned.
 */
package ru.torteza.hardware.device.cashin.cctalk;

import java.util.Arrays;

public final class BufferedCredit {

    private CoinEvent[] events;

    /**
     * Device event counter; CcTalkCoinValidator subtracts the previous reading from it to learn
     * how many entries in events are new.
     */
    private int count;

    public BufferedCredit() {
    }

    public CoinEvent[] getEvents() {
        return events;
    }

    public void setEvents(CoinEvent[] events) {
        this.events = events;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int eventsCount) {
        this.count = eventsCount;
    }

    @Override
    public String toString() {
        return "BufferedCredit[cnt=" + count + ",events=" + Arrays.toString(events) + ']';
    }
}
