/*
 * Card dispenser device that reports its optional barcode and RFID modules and its descriptor, and
 * runs dispense operations.
 */
package ru.torteza.hdw.dev.cvd;

import ru.torteza.hdw.base.Device;

/**
 * Работа с модулем подачи карт.
 */
public interface CardDispenser extends Device {

    boolean isEquipped(Module module);

    CvdDescriptor getDescriptor();
    
    enum Module {

        Barcode, Rfid;
    }

    void dispense(DispenseOperation dispense) throws DispenseException;
}
