/*
 * Answers smart-card commands with the input data read by the SmartCardProcessor held in the
 * CardReaderHolder singleton, wrapped in a Response built with 0, 0.
 */
package ru.torteza.module.input.advanced.hdw;

import java.util.Map;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.smartcard.SmartCardProcessor;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.input.advanced.CardReaderHolder;

public final class SmartCardHandler implements ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler {

    private CardReader cardReader;

    public SmartCardHandler(CardReader cardReader) {
        if (cardReader == null) {
            throw new NullPointerException("CardReader is null");
        }
        this.cardReader = cardReader;
    }

    @Override
    public final Response<Data> sendCommand(final String func, final Map<String, String> data) throws HardwareException {
        SmartCardProcessor smartCardProcessor;
        // The processor is looked up again on each call, so one set in the holder later is picked
        // up; when none is set the call fails instead of returning.
        if ((smartCardProcessor = CardReaderHolder.getInstance().getProcessor()) != null) {
            try {
                return new Response<Data>(0, 0, smartCardProcessor.readInputData());
            } catch (ru.torteza.hdwbridge.HardwareException ex) {
                throw new HardwareException(ex);
            }
        } else {
            throw new HardwareException("SmartCardProcessor is not set");
        }
    }
}
