/*
 * Device contract for a card reader. It covers the lifecycle calls initialize, beginSession and
 * release, a card-state listener, and access to track reading, APDU exchange, card power control,
 * identity and status.
 */
package ru.torteza.hdw.dev.crd;

import ru.torteza.hdw.base.Device;

public interface CardReader
        extends Device {

    void setCardStateListener(CardStateListener cardStateListener);

    void initialize();

    boolean isReady();

    void release();

    void beginSession()
            throws CardReaderException;

    CardReaderAbilities getDescription();

    TrackReader getTrackReader();

    ApduChannel getApduChannel()
            throws CardReaderException;

    PowerControl getPowerControl();

    CardReaderIdentity getIdentity();

    int getStatus();
}
