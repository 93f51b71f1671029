package coffee.machine.model;

import coffee.machine.model.answer.ChangeModeAnswer;

/*
 * Stand-in for the coffee machine vendor library (the machine and its library are not here).
 * The result of a mode change.
 */
public class StatusChangeMode {

    private final boolean success;
    private final int mode;

    public StatusChangeMode(ChangeModeAnswer answer) {
        this.success = answer.getBlockCode() == 0;
        this.mode = answer.getMode();
    }

    public boolean isSuccess() {
        return success;
    }

    public int getMode() {
        return mode;
    }
}
