/*
 * Immutable snapshot of queue state: item count, a timeout that toString labels in minutes, and
 * disk-error and remote-lock flags.
 */
package ru.torteza.srv.queue;

public final class QueueStatus {
    public QueueStatus(long timeout, int size, boolean disk_error, boolean remote_lock) {
        this.timeout = timeout;
        this.size = size;
        this.diskError = disk_error;
        this.remoteLock = remote_lock;
    }

    private long timeout;
    private int size;
    private boolean diskError;
    private boolean remoteLock;

    public final int getSize() {
        return size;
    }

    public final long getTimeout() {
        return timeout;
    }

    public final boolean isDiskError() {
        return diskError;
    }

    /**
     * Private, so the remote-lock flag is readable only inside this class; toString does not print
     * it either.
     */
    private boolean isRemoteLock() {
        return remoteLock;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("QueueStatus[");
        sb.append("size=").append(size).append(", timeout=").append(timeout);
        sb.append(" min, disk-error=").append(diskError).append("]");
        return sb.toString();
    }
}
