/*
 * Debounces watchdog events per channel before they reach the watchdog's listeners. addEventPair
 * keeps only the latest pair for each channel, with its arrival time. A thread started in the
 * constructor wakes every 2000 ms, forwards pairs older than 2000 ms through notifyEvent, and
 * drops them. A pair whose type equals the last one sent on its channel is dropped without
 * notifying. Both maps are guarded by lock.
 */
package ru.torteza.hardware.device.watchdog.alarm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.watchdog.BaseWatchDog;
import ru.torteza.hardware.device.watchdog.EventListener;

public final class EventProxy implements Runnable {

    private final BaseWatchDog watchdog;
    private static final int timeout = 2000;
    /**
     * Pending pair per channel with its arrival time. A newer pair on the same channel replaces
     * the older one and restarts its wait.
     */
    private final Map<EventListener.Event.Channel, Pair<EventListener.EventPair, Long>> events;
    /**
     * Last pair forwarded per channel, compared by type only.
     */
    private final Map<EventListener.Event.Channel, EventListener.EventPair> lastSendEvents;
    private final Object lock = new Object();
    private final Thread th;
    private final Logger log = Logger.getLogger("watchdog");

    public EventProxy(BaseWatchDog watchdog) {
        this.watchdog = watchdog;
        this.events = new HashMap<EventListener.Event.Channel, Pair<EventListener.EventPair, Long>>();
        this.lastSendEvents = new HashMap<EventListener.Event.Channel, EventListener.EventPair>();
        this.th = new Thread(this);
        th.start();
    }

    public void addEventPair(EventListener.EventPair eventPair) {
        long currentTime = System.currentTimeMillis();
        synchronized (lock) {
            events.put(eventPair.getChannel(), new Pair<EventListener.EventPair, Long>(eventPair, currentTime));
        }
    }

    @Override
    public void run() {
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }

            synchronized (lock) {

                for (Iterator<Map.Entry<EventListener.Event.Channel, Pair<EventListener.EventPair, Long>>> iterator = this.events.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<EventListener.Event.Channel, Pair<EventListener.EventPair, Long>> entry = iterator.next();
                    long currentTime = System.currentTimeMillis();
                    long oldTime = entry.getValue().getSecond();
                    // A pair leaves only after aging past timeout, so it waits from just over 2000
                    // ms to about 4000 ms. For example, Safe Opened at t=0 then Closed at t=500
                    // leaves only Closed. It is too young at the t≈2000 check and goes out near
                    // t≈4000, and the Opened is never sent.
                    if ((currentTime - oldTime) > timeout) {
                        //Если в кэше отсутсвует последнее отправленное событие 
                        //по данному каналу или этот канал находился в другом состоянии
                        //отправляю новое событие
                        EventListener.EventPair lastSendevent = this.lastSendEvents.get(entry.getKey());
                        if (lastSendevent == null || !lastSendevent.getType().equals(entry.getValue().getFirst().getType())) {
                            // Runs while lock is held, so addEventPair callers block until
                            // notifyEvent returns.
                            this.watchdog.notifyEvent(entry.getValue().getFirst());
                            log.info("Watchdog new ewent: " + entry.getValue().getFirst().getChannel() + " is " + entry.getValue().getFirst().getType());
                            lastSendEvents.put(entry.getKey(), entry.getValue().getFirst());
                        }
                        iterator.remove();

                    }
                }
            }
        }
    }

    private class Pair<S, T> {

        private final S first;
        private final T second;

        public Pair(S first, T second) {
            this.first = first;
            this.second = second;
        }

        public S getFirst() {
            return first;
        }

        public T getSecond() {
            return second;
        }
    }
}
