/*
 * Read-only view of a dispenser's emptiness, channel count and empty channels.
 */
package ru.torteza.storage.cash;

import java.util.List;

import ru.torteza.hdw.dev.cashdisp.EmptyChannel;

public interface DispenserStatus
{
    boolean isEmpty();

    int getChannelCount();

    List<EmptyChannel> getEmptyChannels();

}
