/*
 * Single-method interface whose process call takes no input and returns nothing.
 */
package ru.torteza.hardware.device.print.queue;

public interface QueueProcessor {

    void process();
}
