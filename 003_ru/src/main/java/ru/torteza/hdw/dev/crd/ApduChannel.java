/*
 * Sends command APDUs to a card and returns each reply as an ABDUResponse.
 */
package ru.torteza.hdw.dev.crd;

public interface ApduChannel {

    public byte[] getAtr();

    public ABDUResponse transmit(byte[] commandApdu)
            throws CardReaderException;
    
}
