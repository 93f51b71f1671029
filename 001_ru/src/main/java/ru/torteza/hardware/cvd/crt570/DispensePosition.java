package ru.torteza.hardware.cvd.crt570;

/**
 * Card positions the dispenser moves a card to: the code is the argument of the gate command, the
 * state is the position the status reports when the card is there (see Crt570Status).
 */
public enum DispensePosition {
  /** card at the exit, moved by the exit command */
  Take('0', Crt570Status.POSITION_TAKE),
  /** card picked from the stack and held inside */
  Grab('1', Crt570Status.POSITION_GRAB),
  /** card in the middle of the gate */
  GateCenter('2', Crt570Status.POSITION_GATE_CENTER),
  /** card further in the gate, before its end */
  GateEnd2('3', Crt570Status.POSITION_GATE_END2),
  /** card at the end of the gate */
  GateEnd('4', Crt570Status.POSITION_GATE_END),
  /** card pushed out to the user */
  Away('5', Crt570Status.POSITION_AWAY);

  private final int code;
  private final int state;

  DispensePosition(int code, int state) {
    this.code = code;
    this.state = state;
  }

  public int getCode() {
    return code;
  }

  public int getState() {
    return state;
  }
}
