package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.hdw.dev.crd.CardReaderException;

/**
 * Некоторые команды по стандарту.
 */
public abstract class MemoryCard extends ContactlessCard {
    /**
     * Only passes the UID up. All commands, including halt, are left to subclasses.
     */
    protected MemoryCard(byte[] uid) {
        super(uid);
    }

    /**
     * Команда запроса uid карты
     */
    public abstract void getUid() throws CardReaderException;

    /**
     * Команда чтения блока данных
     */
    public abstract byte[] readBlock() throws CardReaderException;

    /**
     * Команда переводит карту в состояние 'HALT'
     */
    public abstract void halt() throws CardReaderException;

}
