/*
 * Base for contactless cards, identified by their UID. Subclasses implement waking the card, which
 * returns its activation data as ActivateA, and halting it.
 */
package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.io.ByteUtil;

public abstract class ContactlessCard {
    
    protected byte[] uid;
    
    public ContactlessCard(byte[] uid) {
        this.uid = uid;
    }
    
    public byte[] getUid() {
        return uid;
    }
    
    public abstract ActivateA wakeup() throws CardReaderException;
    
    public abstract void halt();


    @Override
    public String toString() {
        return "ContactlessCard{" + "uid=" + ByteUtil.toString(uid) + '}';
    }
}
