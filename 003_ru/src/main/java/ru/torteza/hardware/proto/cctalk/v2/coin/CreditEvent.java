/*
 * Immutable pair of codes taken from one two-byte slot of a buffered-credit reply; toString prints
 * it as ev[from->to].
 */
package ru.torteza.hardware.proto.cctalk.v2.coin;

public final class CreditEvent {

  private final int fromCode;
  private final int toCode;

  public CreditEvent(int fromCode, int toCode) {
    this.fromCode = fromCode;
    this.toCode = toCode;
  }

  private int getFromCode() {
    return fromCode;
  }

  private int getToCode() {
    return toCode;
  }

  @Override
  public final String toString() {
    return "ev[" + fromCode + "->" + toCode + ']';
  }
}
