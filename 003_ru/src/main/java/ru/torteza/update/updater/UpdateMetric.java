/*
 * Figures of a completed update: total size, file count and download duration in milliseconds, as
 * UpdateWorker measures them; fixed once built.
 */
package ru.torteza.update.updater;

public final class UpdateMetric
{

  private int size;
  private int count;
  private long duration;

  public UpdateMetric(int size, int count, long duration)
  {
    this.size = size;
    this.count = count;
    this.duration = duration;
  }

  public final int getCount()
  {
    return count;
  }

  public final int getSize()
  {
    return size;
  }

  public final long getDuration()
  {
    return duration;
  }

  @Override
  public final String toString()
  {
    return "UpdateMetric{" + "size=" + size + ", count=" + count + ", duration=" + duration + '}';
  }
}
