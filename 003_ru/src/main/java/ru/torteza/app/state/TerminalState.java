package ru.torteza.app.state;

/**
 * The terminal's state as StateEngine computes it: a status (the blocking reason, 0 = working) and
 * info bit flags (warnings that do not block, e.g. 0x20 bill acceptor error).
 */
public final class TerminalState {
    private final int status;
    private final int info;

    public TerminalState(int status, int info) {
        this.status = status;
        this.info = info;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The blocking reason, as SafeReboot reads it.
     */
    public int getError() {
        return status;
    }

    public int getInfo() {
        return info;
    }

    public int getFlags() {
        return info;
    }

    /**
     * Non-zero when the terminal is blocked.
     */
    public int getSeverity() {
        return status;
    }

    public int getStateId() {
        return status;
    }

    public int getSubStateId() {
        return info;
    }

    /**
     * The code reported to the server in the packet header.
     */
    public int getCode() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TerminalState)) return false;
        TerminalState other = (TerminalState) o;
        return status == other.status && info == other.info;
    }

    @Override
    public int hashCode() {
        return 31 * status + info;
    }

    @Override
    public String toString() {
        return "status=" + status + ", info=0x" + Integer.toHexString(info);
    }
}
