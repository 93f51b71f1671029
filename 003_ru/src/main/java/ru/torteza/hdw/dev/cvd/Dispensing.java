package ru.torteza.hdw.dev.cvd;

/**
 * How a card is handed out, as configured: how long the user has to take it, and what happens
 * when the time runs out.
 */
public class Dispensing {

    public enum TimeoutAction {
        Noting,
        Capture,
        ThrowAway
    }

    private int userExtractDurationSec;
    private TimeoutAction timeoutAction;

    public int getUserExtractDurationSec() {
        return userExtractDurationSec;
    }

    public void setUserExtractDurationSec(int userExtractDurationSec) {
        this.userExtractDurationSec = userExtractDurationSec;
    }

    public TimeoutAction getTimeoutAction() {
        return timeoutAction;
    }

    public void setTimeoutAction(TimeoutAction timeoutAction) {
        this.timeoutAction = timeoutAction;
    }

    @Override
    public String toString() {
        return "Dispensing{userExtractDurationSec=" + userExtractDurationSec + ", timeoutAction="
                + timeoutAction + '}';
    }
}
