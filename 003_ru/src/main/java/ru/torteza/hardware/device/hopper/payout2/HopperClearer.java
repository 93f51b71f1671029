/*
 * Clears the hopper by calling resetCoinCounts on the supplied validator command API and logging
 * the returned code as text through ResultMessages; an IOException from the call propagates, but a
 * failure code in the result does not.
 */
package ru.torteza.hardware.device.hopper.payout2;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.proto.essp.ResultMessages;
import ru.torteza.hardware.proto.essp.ValidatorCommands;

public final class HopperClearer implements HopperAction {

    private final ValidatorCommands api;
    private final Logger log;

    public HopperClearer(final ValidatorCommands api, final Logger log) {
        this.api = api;
        this.log = log;
    }

    @Override
    public final void clear() throws IOException {
        this.log.info("Clear hopper");
        final int res = api.resetCoinCounts();
        this.log.info(ResultMessages.getErrorMessage(res));
    }

}
