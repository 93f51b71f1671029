/*
 * Keeps a coarse millisecond counter, advanced by a daemon thread that starts when the class
 * initializes. snapshot wraps the current count in a TimerMark.
 */
package ru.torteza.hdw.timer;

/**
 * Простой таймер, с дискретностью 10 мс.
 * <p>
 * Для фиксации момента времени используется {@code TimerMark}.
 *
 */
public final class HdwTimer {

    /**
     * Only the tick thread writes this field; volatile makes each increment visible to readers.
     */
    private static volatile long elapsedMillis = 0L;

    static {
        final Thread tick = new Thread(new TickTask(), "HdwTimer");
        tick.setDaemon(true);
        tick.start();
    }

    private HdwTimer() {
    }

    public static long getElapsedMillis() {
        return elapsedMillis;
    }

    public static TimerMark snapshot() {
        return new TimerMark(elapsedMillis);
    }

    static final class TickTask implements Runnable {

        @Override
        public final void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(10);
                    // The count equals ten times the completed sleeps, so it lags real time
                    // whenever a sleep overruns; after 100 ticks it reads 1000.
                    elapsedMillis += 10;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

    }

}
