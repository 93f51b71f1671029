/*
 * Handle a watchdog factory returns: the watchdog itself plus the threads that run it.
 */
package ru.torteza.hdw.dev.watchdog;

import java.util.List;

public interface WatchdogDriverAccess {

  KickableWatchdog getWatchdog();

  List<Thread> getThreads();
}
