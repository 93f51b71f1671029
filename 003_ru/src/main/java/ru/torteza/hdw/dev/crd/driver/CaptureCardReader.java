/*
 * Card reader base that adds capture. reset moves a card in state 1, 2 or 4 to state 3, which
 * applyUnstableFlag then returns to 0. getPowerControl returns the reader itself.
 */
package ru.torteza.hdw.dev.crd.driver;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardReaderMessages;
import ru.torteza.hdw.dev.crd.PowerControl;
import ru.torteza.io.serial.SerialPort;

/**
 * Инкапсулирует общую функциональность CRD, поддерживает PowerControl.
 */
public abstract class CaptureCardReader extends AbstractCardReader implements PowerControl {

    public CaptureCardReader(DeviceId deviceId, SerialPort port, String baseDrvVersion, Logger log) {
        super(deviceId, port, baseDrvVersion, log);
    }

    private CaptureCardReader(DeviceId deviceId, String baseDrvVersion, Logger log) {
        super(deviceId, baseDrvVersion, log);
    }

    @Override
    public final PowerControl getPowerControl() {
        return this;
    }

    /**
     * Captures the card.
     *
     * @throws CardReaderException if a problem has occurred
     */
    @Override
    public void reset() throws CardReaderException {
        // Any other state, such as 0, throws IllegalStateException. States 3 and 5 are normally
        // replaced by 0 before applyUnstableFlag returns.
        if (cardState == 2 ||
                cardState == 4 ||
                cardState == 1) {
            applyUnstableFlag(3);
        } else {
            throw new IllegalStateException("The card cannot be captured from the " + CardReaderMessages.stateMessage(cardState));
        }
    }

}
