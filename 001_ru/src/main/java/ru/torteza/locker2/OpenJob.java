/*
 * Carries one open request: LockerImpl.addJob checks and queues it, and the locker thread opens
 * its cells and gives the listener the result.
 */
package ru.torteza.locker2;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A request to open cells; the listener gets the state of each requested cell when the job ends.
 */
public class OpenJob {

    public interface Listener {
        /**
         * Called once, on the locker thread, with an OPEN or CLOSED entry for every cell of the
         * job.
         */
        void onResult(Map<CellAddress, LineState> result);
    }

    private final UUID sessionId;
    private final Set<CellAddress> cells;
    private final Listener listener;

    /**
     * The session id may be null; copying the cells into a TreeSet collapses duplicates and keeps
     * later changes to the caller's set out.
     */
    public OpenJob(UUID sessionId, Set<CellAddress> cells, Listener listener) {
        if (cells == null) throw new IllegalArgumentException("Cells is null");
        if (listener == null) throw new IllegalArgumentException("Listener is null");
        this.sessionId = sessionId;
        this.cells = Collections.unmodifiableSet(new TreeSet<>(cells));
        this.listener = listener;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public Set<CellAddress> getCells() {
        return cells;
    }

    public Listener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "OpenJob{sessionId=" + sessionId + ", cells=" + cells + '}';
    }
}
