/*
 * Runnable that also reports whether it is ready.
 */
package ru.torteza.hdw.dev.epp;

public interface ReadyRunnable extends Runnable {

    public boolean isReady();
}
