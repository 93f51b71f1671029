package coffee.machine.model;

import coffee.machine.model.answer.ChangeModeAnswer;

/**
 * Stand-in for the coffee machine vendor API: the result of a mode change; it succeeded when the
 * machine returned no block code.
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

    @Override
    public String toString() {
        return "StatusChangeMode{success=" + success + ", mode=" + mode + '}';
    }
}
