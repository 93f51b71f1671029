/*
 * Fixes the driver's state listener to the acceptor object itself, so a concrete subclass must
 * implement the StateListener callbacks, and getStateListener, being final, always returns this.
 */
package ru.torteza.hdw.dev.cpd.cashin;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.cpd.StateListener;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.storage.io.Serializator;

public abstract class CashAcceptorBase extends CashAcceptorDriver implements
        StateListener {

    protected CashAcceptorBase(DeviceId deviceId, SerialPort port,
            Serializator serializator, Logger log) {
        super(deviceId, port, serializator, log);
    }

    @Override
    public final StateListener getStateListener() {
        return this;
    }

}
