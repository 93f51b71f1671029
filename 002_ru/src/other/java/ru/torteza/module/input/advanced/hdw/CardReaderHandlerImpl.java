/*
 * Adapts a CardReader to the CardReaderHandler interface, with the reader and the
 * CardStateListener both fixed at construction and never null. enable registers that listener with
 * the device, so card state signals reach it. eject and readTrack rewrap the reader's
 * CardReaderException and TrackErrorException as HardwareException, while enable, disable and
 * release pass their calls straight through.
 */
package ru.torteza.module.input.advanced.hdw;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdw.dev.crd.MagneticApi;
import ru.torteza.hdw.dev.crd.TrackErrorException;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;

/**
 * Реализация обработчика CardHandler
 * Делегирует все методы методам экземпляра класса CardReader
 *
 * @see ru.torteza.hdw.dev.crd.CardReader
 */
public class CardReaderHandlerImpl implements CardReaderHandler {
    private CardReader cardReader;
    private CardStateListener listener;

    /**
     * Базовый конструктор
     *
     * @param cardReader объект, с помощью которого выполняются отдельные методы обработчика
     * @param listener   объект обработки сигнлов от устройства чтения карт
     */
    public CardReaderHandlerImpl(CardReader cardReader, CardStateListener listener) {
        // Both arguments are checked before either field is assigned, so a handler is never built
        // with a missing reader or listener.
        if (cardReader == null)
            throw new NullPointerException("CardReaderHandlerImpl");
        if (listener == null)
            throw new NullPointerException("CardStateListener");
        this.cardReader = cardReader;
        this.listener = listener;
    }

    @Override
    public void enable() throws HardwareException {
        // The listener registered here is the one stored at construction, so every enable call
        // passes the same instance.
        cardReader.enableDevice(listener);
    }

    @Override
    public void disable() throws HardwareException {
        cardReader.disableDevice();
    }

    @Override
    public void eject() throws HardwareException {
        try {
            cardReader.ejectCard();
        } catch (CardReaderException ex) {
            throw new HardwareException(ex);
        }
    }

    @Override
    public void release() throws HardwareException {
        cardReader.release();
    }

    @Override
    public String readTrack(int trackId) throws HardwareException {
        // The magnetic interface is requested on every read; a reader that returns none yields
        // HardwareException before any track is touched.
        MagneticApi ma = cardReader.getMagneticApi();
        if (ma == null)
            throw new HardwareException("Magnetic card is not support");
        try {
            // Only tracks 1, 2 and 3 are read; any other id, for example 0 or 4, reaches the throw
            // below with the number in its message, such as "Track number is wrong: 4".
            if (trackId == 1)
                return ma.readTrack(1);
            if (trackId == 2)
                return ma.readTrack(2);
            if (trackId == 3)
                return ma.readTrack(3);
            throw new HardwareException("Track number is wrong: " + trackId);
        } catch (CardReaderException ex) {
            throw new HardwareException(ex);
        } catch (TrackErrorException ex) {
            throw new HardwareException(ex);
        }
    }
}
