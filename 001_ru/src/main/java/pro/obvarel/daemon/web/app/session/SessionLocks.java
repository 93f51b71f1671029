/*
 * Tracks the outstanding leases of one session; the registry refuses to end a session while
 * isLocked is true.
 */
package pro.obvarel.daemon.web.app.session;

import java.util.LinkedList;
import java.util.List;

/**
 * The leases held on one session.
 */
public class SessionLocks {

    /**
     * Guarded by this object's monitor, which a releasing lease also holds, so each lease leaves
     * once.
     */
    private final List<SessionLease> leases = new LinkedList<>();

    public synchronized SessionLease acquire(String name) {
        SessionLease lease = new SessionLease(this, name);
        leases.add(lease);
        return lease;
    }

    public synchronized boolean isLocked() {
        return !leases.isEmpty();
    }

    synchronized void remove(SessionLease lease) {
        leases.remove(lease);
    }

    @Override
    public synchronized String toString() {
        return "SessionLocks" + leases;
    }
}
