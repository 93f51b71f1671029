/*
 * Pairs a watchdog device with the threads that run it.
 */
package ru.obvarel.hardware.watchdog;

import java.util.List;

public interface ThreadedDevice {

    WatchDogDevice device();

    List<Thread> threads();
}
