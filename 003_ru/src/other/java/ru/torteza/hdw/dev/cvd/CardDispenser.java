/*
 * Device that can dispense, report whether it is ready and expose its CvdDescriptor.
 */
package ru.torteza.hdw.dev.cvd;

import ru.torteza.hdw.base.Device;

public interface CardDispenser extends Device {

  enum Module {
    Barcode,
    Rfid
  }

  void dispense() throws DispenseException;

  boolean isReady();

  CvdDescriptor getDescriptor();

}
