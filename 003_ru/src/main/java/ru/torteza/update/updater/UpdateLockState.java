/*
 * Process-wide singleton that records two update lock flags and logs both whenever either changes.
 * Its getters and setters synchronize on the single instance, so a reader sees the last value set
 * from any thread.
 */
package ru.torteza.update.updater;

import org.apache.log4j.Logger;

/**
 * Класс для получения состояний блокировок обновления
 *
 */
public final class UpdateLockState
{
  private static final UpdateLockState INSTANCE = new UpdateLockState();
  private boolean softwareLocked = false;
  private boolean bdpnLocked = false;
  private final Logger logger = Logger.getLogger("update");

  private UpdateLockState()
  {
  }

  public static UpdateLockState getInstance()
  {
    return INSTANCE;
  }

  public final synchronized boolean isSoftwareLocked()
  {
    return softwareLocked;
  }

  public final synchronized boolean isBdpnLocked()
  {
    return bdpnLocked;
  }

  public final synchronized void setSoftwareLocked(boolean softwareLocked)
  {
    this.softwareLocked = softwareLocked;
    logState();
  }

  public final synchronized void setBdpnLocked(boolean bdpnLocked)
  {
    this.bdpnLocked = bdpnLocked;
    logState();
  }

  /**
   * Called only from the synchronized setters, so the log lines show a consistent pair of values.
   */
  private void logState()
  {
    logger.info("Изменилось состояние блокировок:");
    logger.info("   Обновление заблокировано обновлением софта: " + softwareLocked);
    logger.info("   Обновление заблокировано обновлением БДПН : " + bdpnLocked);
  }
}
