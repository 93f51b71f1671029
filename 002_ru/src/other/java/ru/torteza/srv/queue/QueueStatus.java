/*
 * Immutable snapshot of a queue's state, with timeout, entry count, disk error and remote lock
 * flags fixed in the constructor.
 */
package ru.torteza.srv.queue;

public class QueueStatus {
  private long timeout;
  private int size;
  private boolean diskError;
  private boolean remoteLock;

  public QueueStatus(long timeout, int size, boolean diskError, boolean remoteLock) {
    this.timeout = timeout;
    this.size = size;
    this.diskError = diskError;
    this.remoteLock = remoteLock;
  }

  public int getSize() {
    return size;
  }

  public long getTimeout() {
    return timeout;
  }

  public boolean isDiskError() {
    return diskError;
  }

  public boolean isRemoteLock() {
      return remoteLock;
  }

  @Override
  public String toString() {
    // The timeout is printed as given with a minute label, so the caller must pass minutes for the
    // text to read correctly.
    return "QueueStatus[size=" + size + ", timeout=" + timeout + " min, disk-error=" + diskError + "]";
  }
}
