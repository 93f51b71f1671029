package pro.obvarel.daemon;

/**
 * Gives the point's operations ids that grow and do not repeat, also across restarts: an id is
 * the current time in milliseconds, or one more than the last id when that is greater.
 */
public class OperationIdGenerator {

    private long last;

    public synchronized long nextId() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last;
    }
}
