/*
 * Base class for a contactless card. It keeps the card's uid and leaves activation, which returns
 * an ActivationInfo, and deactivation to subclasses. toString prints the uid through ByteUtil.
 */
package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.io.ByteUtil;

public abstract class ContactlessCard {
    private byte[] uid;

    public ContactlessCard(byte[] uid) {
        // The array is stored as given; it is not copied.
        this.uid = uid;
    }

    private byte[] getUid() {
        return uid;
    }

    /**
     * Активация карты.
     */
    public abstract ActivationInfo activate() throws CardReaderException;

    /**
     * Деактивация карты.
     */
    public abstract void deactivate();

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ContactlessCard{");
        sb.append("uid=").append(ByteUtil.toHexStringJoined(uid));
        sb.append('}');
        return sb.toString();
    }
}
