package ru.torteza.locker2;

/**
 * A locker: its boards open cells, report the open lines to the listeners and light cells.
 */
public interface Locker extends LockerController, IndicationApi {

    void addListener(LockerListener listener);

    /**
     * Starts the thread that runs the jobs and watches the lines.
     */
    void start();

    void stop();
}
