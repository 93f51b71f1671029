/*
 * Callbacks that add or remove an integer lock code.
 */
package ru.torteza.app.state;

public interface LockListener {
    void addLock(Integer state);

    void removeLock(Integer state);
}
