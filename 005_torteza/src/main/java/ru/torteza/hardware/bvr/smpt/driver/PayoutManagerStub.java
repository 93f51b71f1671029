/*
 * Fallback payout manager that allows no notes in the payout store, returning 0 as maximum for
 * every denomination.
 */
package ru.torteza.hardware.bvr.smpt.driver;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.dev.cashacc.PayoutModuleManager;

class PayoutManagerStub implements PayoutModuleManager {

  @Override
  public int getMaxCount(final Denomination denomination) {
    return 0;
  }

}
