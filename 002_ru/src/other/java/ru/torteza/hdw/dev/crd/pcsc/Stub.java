/*
 * Acts as a PC/SC card reader with no usable reader. Its run step publishes a device state of -1
 * once and returns, its description is built with 0, and every request for the IC card API fails
 * with CardReaderException.
 */
package ru.torteza.hdw.dev.crd.pcsc;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.Description;
import ru.torteza.hdw.dev.crd.IcApi;
import ru.torteza.hdw.dev.crd.impl.ManualInsertionDriver;
import ru.torteza.hdw.handling.DeviceState;

public class Stub extends ManualInsertionDriver {

    private static final Description DESC = new  Description(0);

    public Stub(Logger log) {
        super(new DeviceId((short) 7, "pc/sc @ broken", (short) 0), "2.0", log);
    }

    @Override
    protected void _run() throws InterruptedException {
        updateState(new DeviceState((short) 7, -1));
    }

    @Override
    public Description getDescription() {
        return DESC;
    }

    @Override
    public IcApi getIcApi() throws CardReaderException {
        throw new CardReaderException("Card reader is not found");
    }
}
