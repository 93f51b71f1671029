package ru.torteza.hdw.time;

public final class WaitHandleFactory {

    private WaitHandleFactory() {
    }

    /**
     * @return a stopwatch started now
     */
    public static WaitHandle start() {
        return new WaitHandle(System.nanoTime());
    }
}
