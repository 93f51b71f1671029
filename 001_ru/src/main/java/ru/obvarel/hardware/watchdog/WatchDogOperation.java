/*
 * Work queued to AbstractWatchDogDriver; an IOException triggers its reconnect.
 */
package ru.obvarel.hardware.watchdog;

import java.io.IOException;

public interface WatchDogOperation {
    void execute() throws IOException;
}
