/*
 * Debounces per-channel events before passing them to the dispatcher. submit stores only the
 * newest event for each channel, with its time. A worker thread, started in the constructor, wakes
 * every two seconds. It forwards each stored event older than one period, unless its type equals
 * the last type forwarded on that channel. The two maps are shared between the callers and the
 * worker and are only touched while holding lock.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.watchdog.EventDispatcher;
import ru.torteza.hardware.device.watchdog.EventListener;

public final class EventThrottle implements Runnable {

    /**
     * An immutable holder that pairs a pending event with the time it was submitted.
     */
    final class Pair<S, T> {

        private final S first;
        private final T second;

        public Pair(S first, T second) {
            this.first = first;
            this.second = second;
        }

        public final S getFirst() {
            return first;
        }

        public final T getSecond() {
            return second;
        }
    }

    /**
     * Used both as the worker's sleep length and as the minimum age an event must reach before it
     * is forwarded.
     */
    private static final int periodMillis = 2000;

    private final EventDispatcher watchdog;
    /**
     * Keyed by channel, so a newer submit replaces the older pending event and restarts its age.
     */
    private final Map<EventListener.Event.Channel, Pair<EventListener.EventData, Long>> pending;
    /**
     * Remembers the last forwarded event per channel, so that a repeated type is dropped.
     */
    private final Map<EventListener.Event.Channel, EventListener.EventData> lastSent;
    private final Object lock = new Object();
    private final Thread worker;
    private final Logger log;

    public EventThrottle(EventDispatcher watchdog) {
        log = Logger.getLogger("watchdog");
        this.watchdog = watchdog;
        this.pending = new HashMap<EventListener.Event.Channel, Pair<EventListener.EventData, Long>>();
        this.lastSent = new HashMap<EventListener.Event.Channel, EventListener.EventData>();

        worker = new Thread(this);
        worker.start();
    }

    public final void submit(EventListener.EventData eventPair) {
        long currentTime = System.currentTimeMillis();

        synchronized (lock) {
            // Replacing the entry means a channel that keeps changing is never forwarded until it
            // settles for a full period.
            pending.put(eventPair.getChannel(), new Pair<EventListener.EventData, Long>(eventPair, currentTime));
        }
    }

    @Override
    public final void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops the worker.
                Thread.currentThread().interrupt();
                return;
            }

            synchronized (lock) {
                Iterator<Map.Entry<EventListener.Event.Channel, Pair<EventListener.EventData, Long>>> iterator = pending
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<EventListener.Event.Channel, Pair<EventListener.EventData, Long>> entry = iterator.next();

                    // Only events that stayed unchanged for a whole period are passed on
                    long currentTime = System.currentTimeMillis();
                    long oldTime = entry.getValue().getSecond();
                    // For example, an event submitted at t=1000 is 1500 ms old at a check at
                    // t=2500 and stays pending. At the next check, near t=4500, it is 3500 ms old
                    // and passes, so delivery comes two to four seconds after the last submit.
                    if ((currentTime - oldTime) > periodMillis) {

                        EventListener.EventData lastSendevent;

                        // An Opened after an earlier forwarded Opened on the same channel is not
                        // sent again.
                        if (((lastSendevent = lastSent.get(entry.getKey())) == null)
                                || !lastSendevent.getType().equals(entry.getValue().getFirst().getType())) {
                            // Listeners run while lock is held, so submit calls block until they
                            // return.
                            watchdog.notifyListeners(entry.getValue().getFirst());

                            log.info("Watchdog new ewent: " + entry.getValue().getFirst().getChannel() + " is " + entry.getValue().getFirst().getType());
                            lastSent.put(entry.getKey(), entry.getValue().getFirst());
                        }

                        // Removed whether it was forwarded or dropped as a repeat.
                        iterator.remove();
                    }
                }
            }
        }
    }

}
