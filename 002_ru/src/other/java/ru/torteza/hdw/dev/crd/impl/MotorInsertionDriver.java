/*
 * Base for card readers that have a motor: the driver serves as its own motor API and adds card
 * capture on top of the card-state machine in BaseCardReaderDriver.
 */
package ru.torteza.hdw.dev.crd.impl;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.CRMsg;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.MotorApi;
import ru.torteza.io.serial.SerialPort;

public abstract class MotorInsertionDriver extends BaseCardReaderDriver implements MotorApi {

    /**
     * The port goes to the base class, which closes it when the driver thread finishes.
     */
    public MotorInsertionDriver(DeviceId deviceId, SerialPort port, String baseDrvVersion, Logger log) {
        super(deviceId, port, baseDrvVersion, log);
    }

    /**
     * Port-less variant; the base class then skips closing a port.
     */
    public MotorInsertionDriver(DeviceId deviceId, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion, log);
    }

    /**
     * Returns the driver itself rather than null, so motor calls act on the same object that
     * tracks card state.
     */
    @Override
    public MotorApi getMotorApi() {
        return this;
    }

    @Override
    public void captureCard() throws CardReaderException {
        // Capture is allowed in states 1, 2 and 4. updateCardState(3) reports 3 and then falls
        // back to 0, so the listener sees both.
        if (currCardState == 2 || currCardState == 4 || currCardState == 1)
            updateCardState(3);
        else
            throw new IllegalStateException("The card cannot be captured from the " + CRMsg.getCardState(currCardState));
    }
}
