package ru.torteza.hdw.dev.crd;

/**
 * Контроль питания карты.
 */
public interface PowerControl {

    /**
     * Сбрасывает карту.
     * @throws CardReaderException
     */
    void reset() throws CardReaderException;

}
