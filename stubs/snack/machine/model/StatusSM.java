package snack.machine.model;

/*
 * Stand-in for the snack machine vendor library (not available): the machine state. Mode 2 is
 * ready to sell; a status error other than 0 is a fault.
 */
public class StatusSM {

    public static final int MODE_READY = 2;

    private final int mode;
    private final int statusError;

    public StatusSM(int mode, int statusError) {
        this.mode = mode;
        this.statusError = statusError;
    }

    public int getMode() {
        return mode;
    }

    public int getStatusError() {
        return statusError;
    }

    public boolean isReady() {
        return mode == MODE_READY && statusError == 0;
    }

    @Override
    public String toString() {
        return "StatusSM[mode=" + mode + ", error=" + statusError + "]";
    }
}
