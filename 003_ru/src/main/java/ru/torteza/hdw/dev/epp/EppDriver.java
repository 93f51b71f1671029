/*
 * Driver handle exposing the pin-pad device and the threads it runs.
 */
package ru.torteza.hdw.dev.epp;

import java.util.List;

public interface EppDriver {

    public EppDevice getDevice();

    public List<Thread> getThreads();
}
