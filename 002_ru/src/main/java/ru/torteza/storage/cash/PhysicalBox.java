/*
 * Describes the device side of a box; BaseStore reads isOperable to decide whether a box can pay
 * out.
 */
package ru.torteza.storage.cash;

import java.util.List;

import ru.torteza.hdw.dev.cashdisp.EmptyChannel;

public interface PhysicalBox {

    public boolean isOperable();

    public int getMaxDispense();

    public List<EmptyChannel> getEmptyChannels();
}
