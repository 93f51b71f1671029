/*
 * Pairs a dispenser device with the threads its driver runs.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.List;

public interface CardDispenserDriver {

    CardDispenser getDispenser();

    List<Thread> getThreads();
}
