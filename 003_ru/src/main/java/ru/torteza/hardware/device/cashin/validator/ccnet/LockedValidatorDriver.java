/*
 * Base class for a driver that serializes access through a fair ReentrantLock. It also keeps a
 * flashing flag guarded by the object's own monitor, which is separate from that lock. Subclasses
 * supply handleStatus.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import java.util.concurrent.locks.ReentrantLock;

import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;

public abstract class LockedValidatorDriver {

    private final ReentrantLock lock = new ReentrantLock(true);

    public abstract void handleStatus(ValidatorStatus status);

    /**
     * Locking only when the lock is not already held keeps the hold count at one. A single release
     * then frees the lock, however often acquire was called.
     */
    public final void acquire() {
        if (!lock.isHeldByCurrentThread()) {
            lock.lock();
        }
    }

    public final void release() {
        // Called from a thread that does not own the lock, this does nothing instead of throwing
        // IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    private boolean flashing;

    public final synchronized boolean isFlashing() {
        return flashing;
    }

    public final synchronized void setFlashing(boolean flashing) {
        this.flashing = flashing;
    }

}
