/*
 * Runs the Crt570 dispenser driver unchanged, but reports the crt530 descriptor and gives the
 * command transport a null address instead of 0.
 */
package ru.torteza.hardware.cvd.crt530;

import ru.torteza.hardware.cvd.crt570.Crt570Dispenser;
import ru.torteza.hdw.dev.cvd.CvdDescriptor;
import ru.torteza.hdw.dev.cvd.DispenserConfiguration;
import ru.torteza.io.serial.SerialPort;

public class Crt530Dispenser extends Crt570Dispenser {

  public Crt530Dispenser(final SerialPort port, final DispenserConfiguration configuration) {
    super(port, configuration);
  }

  @Override
  public CvdDescriptor getDescriptor() {
    return Factory.DESCRIPTOR;
  }

  @Override
  protected Integer getAddress() {
    // Called from the Crt570Dispenser constructor, so this must return a constant and not read any
    // field of this subclass.
    return null;
  }
}
