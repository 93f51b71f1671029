/*
 * Lends out a CardReader, taking a block flag and declaring BusyException.
 */
package ru.torteza.hdw.dev.crd;

import ru.torteza.hdw.BusyException;

public interface CardReaderAccess {
   
    public CardReader borrowReader(boolean block)
        throws BusyException;
    
    
}
