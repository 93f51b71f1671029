/*
 * Low-level operations of a watchdog's hardware side: read its status, query a switch by id and
 * set a switch, each able to fail with IOException.
 */
package ru.torteza.hardware.device.watchdog;

import java.io.IOException;

public interface WatchDogIo {
    Result readStatus() throws IOException;
    boolean isSwitchOn(final int id) throws IOException;
    Result setSwitch(final int id) throws IOException;
}
