/*
 * Card reader that can never serve a card: runLoop reports state -1 and returns, getDescription
 * returns an ability set built from 0, and every getApduChannel call throws CardReaderException.
 */
package ru.torteza.hdw.dev.crd.pcsc;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.crd.ApduChannel;
import ru.torteza.hdw.dev.crd.CardReaderAbilities;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdw.dev.crd.driver.SimpleCardReader;
import ru.torteza.hdw.handling.DeviceState;

public final class BrokenPcscCardReader extends SimpleCardReader {

  private static final CardReaderAbilities FEATURES_NONE = new CardReaderAbilities(0);

  public BrokenPcscCardReader(Logger log) {
    super(new DeviceId((short) 7, "pc/sc @ broken", (short) 0), "2.0", log);
  }

  @Override
  protected void runLoop() throws InterruptedException {
    // Publishes state -1 once and returns without polling or pausing.
    setState(new DeviceState((short) 7, -1));
  }

  @Override
  public CardReaderAbilities getDescription() {
    return FEATURES_NONE;
  }

  @Override
  public ApduChannel getApduChannel() throws CardReaderException {
    throw new CardReaderException("Card reader is not found");
  }
}
