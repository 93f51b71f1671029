/*
 * A millisecond counter starting at 0 is advanced by a daemon thread that starts when the class
 * loads. Timestamp reads this counter to measure elapsed time.
 */
package ru.torteza.hdw.timer;

public class Timer {
    private static volatile long current = 0;

    static {
        Thread th = new Thread(new Runner(), "HdwTimer");
        th.setDaemon(true);
        th.start();
    }

    public static long getCurrent() {
        return current;
    }

    public static Timestamp getTimestamp() {
        return new Timestamp(current);
    }

    private static class Runner implements Runnable {

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(10);
                    // Adds 10 per tick instead of reading a clock, so every value is a multiple of
                    // 10.
                    current += 10;
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
