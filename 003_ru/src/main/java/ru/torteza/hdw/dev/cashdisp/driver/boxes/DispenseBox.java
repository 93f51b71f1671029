/*
 * Reports one box's dispenser status by asking the driver. The channel count is the per-box
 * dispense limit passed to the constructor, and the empty-channel list is null.
 */
package ru.torteza.hdw.dev.cashdisp.driver.boxes;

import java.util.List;

import ru.torteza.hdw.dev.cashdisp.EmptyChannel;
import ru.torteza.storage.cash.DispenserStatus;

public final class DispenseBox implements DispenserStatus {
  
  private PayoutDispenserDriver driver;
  private short boxId;
  private int maxDispensePerBox;

  public DispenseBox(PayoutDispenserDriver driver, short boxId, int maxDispensePerBox) {
    super();
    this.driver = driver;
    this.boxId = boxId;
    this.maxDispensePerBox = maxDispensePerBox;
  }

  @Override
  public final boolean isEmpty() {
    // Both the driver check and the box check must pass for false; a failure of either gives true.
    if (driver.isOk()) {
        if (driver.isBoxOk()) {
            return false;
        } else {
            return true;
        }
    } else {
        return true;
    }
  }

  @Override
  public final int getChannelCount() {
    return maxDispensePerBox;
  }

  @Override
  public final List<EmptyChannel> getEmptyChannels() {
    return null;
  }

}
