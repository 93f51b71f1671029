/*
 * Executes named smart-card functions through the SmartCardProcessor currently held by the
 * CardProcessorStore singleton, always using the CardReader given at construction. The processor
 * is looked up on every execute call, so one registered later is picked up without rebuilding the
 * handler.
 */
package ru.torteza.module.input.advanced.hdw;

import java.util.Map;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;
import ru.torteza.input.model.advanced.actions.request.Response;
import ru.torteza.module.input.advanced.CardProcessorStore;

/**
 * Реализация обработчика SmartCard
 *
 * @see ru.torteza.hdw.dev.crd.CardReader
 */
public class SmartCardHandlerImpl implements SmartCardHandler {

    private CardReader cardReader;


    /**
     * Базовый конструктор
     *
     * @param cardReader объект, с помощью которого выполняются отдельные методы обработчика
     */
    public SmartCardHandlerImpl(CardReader cardReader) {
        if (cardReader == null)
            throw new NullPointerException("CardReader is null");
        this.cardReader = cardReader;
    }


    @Override
    public Response<Data> execute(String func, Map<String, String> data) throws HardwareException {
        // If no processor is registered, execute fails with HardwareException and the reader is
        // not used.
        SmartCardProcessor scp = CardProcessorStore.getInstance().getProcessor();
        if (scp != null) {
            try {
                // The processor's Data result is wrapped in a Response whose first two arguments
                // are both 0; the bridge's HardwareException is rewrapped as the model's
                // HardwareException.
                return new Response<Data>(0, 0, scp.execute(cardReader, func, data));
            } catch (ru.torteza.hdwbridge.HardwareException ex) {
                throw new HardwareException(ex);
            }
        } else
            throw new HardwareException("SmartCardProcessor is not set");
    }


}
