package ru.torteza.update.updater;

public interface UpdatePolicy
{
  /**
   * Check if update size allowed
   * @param size - size of update
   * @return false if update is not allowed
   */
  boolean allowSize(int size);

  /**
   * Allow retry on update error
   * @param errorCount - error count
   * @return false if retry not allowed
   */
  boolean allowRetry(int errorCount);

  /**
   * UpdateWorker calls allowSize itself and hands the whole policy on to the download step.
   */
  boolean isActive();
}
