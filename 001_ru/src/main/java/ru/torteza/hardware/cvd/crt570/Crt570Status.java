package ru.torteza.hardware.cvd.crt570;

/**
 * Status word of the dispenser (the hex text of the status and sensor replies):
 * bits 0-3 the position of the card on the transport (0: none, see DispensePosition),
 * bit 4 the exit sensor, bit 5 the pre-empty sensor (the box holds its last cards),
 * bit 8 the picker at its take stop (no card above it), bit 9 a card on the transport,
 * bits 12-15 failures (jam, pick error, capture error, overlapped cards).
 */
public class Crt570Status {
  static final int POSITION_NONE        = 0;
  static final int POSITION_GRAB        = 1;
  static final int POSITION_GATE_CENTER = 2;
  static final int POSITION_GATE_END2   = 3;
  static final int POSITION_GATE_END    = 4;
  static final int POSITION_AWAY        = 5;
  static final int POSITION_TAKE        = 6;

  private static final int POSITION_MASK = 0x000F;
  private static final int PRE_EMPTY     = 0x0020;
  private static final int AT_TAKE       = 0x0100;
  private static final int CARD          = 0x0200;
  private static final int FAILURE_MASK  = 0xF000;

  private final int bits;

  public Crt570Status(int bits) {
    this.bits = bits;
  }

  public int getOutPosition() {
    return bits & POSITION_MASK;
  }

  public boolean isAtPosition(int position) {
    return getOutPosition() == position;
  }

  public boolean hasFlag(int bit) {
    return (bits & (1 << bit)) != 0;
  }

  public boolean isAtTake() {
    return (bits & AT_TAKE) != 0;
  }

  public boolean isCardPresent() {
    return (bits & CARD) != 0;
  }

  public boolean isAtTakeWithCard() {
    return isAtTake() && isCardPresent();
  }

  public boolean isAtTakeWithoutCard() {
    return isAtTake() && !isCardPresent();
  }

  public boolean isCardHeld() {
    return (bits & PRE_EMPTY) != 0;
  }

  public boolean isFailure() {
    return (bits & FAILURE_MASK) != 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Crt570Status && ((Crt570Status) o).bits == bits;
  }

  @Override
  public int hashCode() {
    return bits;
  }

  @Override
  public String toString() {
    return String.format("Crt570Status{%04X, position=%d}", bits, getOutPosition());
  }
}
