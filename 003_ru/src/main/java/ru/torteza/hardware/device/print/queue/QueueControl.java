/*
 * Lifecycle calls to start, stop, pause and resume a queue.
 */
package ru.torteza.hardware.device.print.queue;

public interface QueueControl {
    void start();

    void stop();

    void pause();

    void resume();

}
