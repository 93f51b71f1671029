/*
 * Physical side of a dispensing box: it reports the box as operable only while both the driver and
 * that box are working, and gives a fixed per-box dispense limit.
 */
package ru.torteza.hdw.dev.cashdisp.impl.v2;

import java.util.List;

import ru.torteza.hdw.dev.cashdisp.EmptyChannel;
import ru.torteza.storage.cash.PhysicalBox;

public class SimplePhysicalBox implements PhysicalBox {
    private BoxedCashDispenserDriver driver;
    private short boxId;
    private int maxDispensePerBox;

    public SimplePhysicalBox(BoxedCashDispenserDriver driver, short boxId, int maxDispensePerBox) {
        this.driver = driver;
        this.boxId = boxId;
        this.maxDispensePerBox = maxDispensePerBox;
    }

    @Override
    public boolean isOperable() {
        // Both checks are read on every call, so the answer follows the driver's current state.
        return driver.isOperable() && driver.isBoxWorkingProperly(boxId);
    }

    @Override
    public int getMaxDispense() {
        return maxDispensePerBox;
    }

    @Override
    public List<EmptyChannel> getEmptyChannels() {
        return null;
    }
}
