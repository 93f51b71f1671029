package ru.torteza.hardware.cvd.crt530;

import ru.torteza.hardware.cvd.crt570.Crt570Searcher;
import ru.torteza.io.serial.StopBits;

/**
 * The 570 probe without an address and with one stop bit, as Factory2 opens the 530.
 */
public class Crt530Searcher extends Crt570Searcher {
  @Override
  protected Integer getAddress() {
    return null;
  }

  @Override
  protected StopBits getStopBits() {
    return StopBits.One;
  }
}
