/*
 * Process-wide holder for the card reader and the smart card processor, created eagerly and
 * reached through getInstance. Both fields start null, and the getters return null until the
 * matching setter has been called; access is not synchronized.
 */
package ru.torteza.module.input.advanced;

import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdwbridge.smartcard.SmartCardProcessor;

/**
 * Класс держатель для card reader и smart card processor
 */
public final class CardReaderHolder {

    private CardReader cardReader;
    private SmartCardProcessor processor;

    private static CardReaderHolder INSTANCE = new CardReaderHolder();

    private CardReaderHolder() {
    }

    public final CardReader getCardReader() {
        return cardReader;
    }

    public final void setCardReader(CardReader cardReader) {
        this.cardReader = cardReader;
    }

    public final SmartCardProcessor getProcessor() {
        return processor;
    }

    public final void setProcessor(SmartCardProcessor processor) {
        this.processor = processor;
    }

    public static CardReaderHolder getInstance() {
        return INSTANCE;
    }
    
    

}
