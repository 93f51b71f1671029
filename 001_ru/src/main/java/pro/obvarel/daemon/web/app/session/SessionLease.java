package pro.obvarel.daemon.web.app.session;

/**
 * A hold on a session: while any lease is held, the session is busy and is not ended.
 */
public class SessionLease {

    private final SessionLocks locks;
    private final String name;
    private boolean released;

    SessionLease(SessionLocks locks, String name) {
        this.locks = locks;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives the hold back; a second call does nothing.
     */
    public void release() {
        synchronized (locks) {
            if (released) return;
            released = true;
            locks.remove(this);
        }
    }

    @Override
    public String toString() {
        return "SessionLease{" + name + (released ? ", released" : "") + '}';
    }
}
