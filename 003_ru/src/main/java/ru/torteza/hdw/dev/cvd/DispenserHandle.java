/*
 * Returned by a factory's create: the dispenser plus a list of threads.
 */
package ru.torteza.hdw.dev.cvd;

import java.util.List;

public interface DispenserHandle {

  CardDispenser getDispenser();

  List<Thread> getThreads();
}
