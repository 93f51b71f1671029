/*
 * Dispense operation with no barcode check; its public constructor uses the base default timeout
 * action, Capture, and the other constructor is private.
 */
package ru.torteza.hdw.dev.cvd;

public final class OnlyDispenseOperation extends BaseDispenseOperation {

  public OnlyDispenseOperation() {
  }

  private OnlyDispenseOperation(TimeoutAction timeoutAction) {
    super(timeoutAction);
  }

  @Override
  public String toString() {
    return "OnlyDispenseOperation{" +
        "state=" + state +
        ", timeoutAction=" + timeoutAction +
        '}';
  }
}
