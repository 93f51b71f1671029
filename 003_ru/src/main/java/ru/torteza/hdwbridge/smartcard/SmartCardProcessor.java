/*
 * Card processor contract: read input and output Data, either of which may throw
 * HardwareException, and report the card id.
 */
package ru.torteza.hdwbridge.smartcard;

import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.input.model.Data;

public interface SmartCardProcessor {

    Data readInputData() throws HardwareException;

    Data readOutputData() throws HardwareException;

    String getCardId();
}
