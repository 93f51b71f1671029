package ru.torteza.statistic;

import java.io.Serializable;

/**
 * The bill acceptor status code and flags last reported to the server, kept in the reference data
 * so that a restart does not report them again.
 */
public class CashAcceptorStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int status;
    private final int flags;

    public CashAcceptorStatus(int status, int flags) {
        this.status = status;
        this.flags = flags;
    }

    public int getStatus() {
        return status;
    }

    public int getFlags() {
        return flags;
    }
}
