/*
 * Declares what a cash-accepting device offers: switching on with permitted note and coin units,
 * switching off, handling sums, reporting state and listener, and firmware updates from a file.
 */
package ru.torteza.cash.device;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.unit.CashUnit;

/**
 * Интерфейс, описывающий устройства, способные  принимать деньги: купюроприемники, скандизайнеры и пр.
 */
public interface CashDevice {
    
    void enable(Set<CashUnit> validNotes, Set<CashUnit> validCoins);

    void disable();

    void processSum(Sum sum);
    
    int getState();

    void updateFirmware(File directory, String sourceFile, MessageListener messageListener);

    CashDeviceListener getEventListener();
}
