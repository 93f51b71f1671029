/*
 * Declares a single no-argument action that queue code can execute.
 */
package ru.torteza.srv.queue;

public interface QueueAction {
    void execute();
}
