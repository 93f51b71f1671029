package ru.torteza.hardware.cvd.crt570;

/**
 * What the dispenser does with a card inserted from the front: the code is the argument of the
 * insert command.
 */
public enum InsertAction {
  /** inserted cards are refused */
  Prohibit('0');

  private final int code;

  InsertAction(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
