/*
 * Declares one clearing operation that may fail with an IOException.
 */
package ru.torteza.hardware.device.hopper.payout2;

import java.io.IOException;

public interface HopperAction {

    void clear() throws IOException;

}
