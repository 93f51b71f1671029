/*
 * Update policy that accepts every size, is always active, and allows retries until the error
 * count reaches a limit between 1 and 10.
 */
package ru.torteza.update.updater;

public final class RetryPolicy implements UpdatePolicy
{
  private int retryLimit;

  public RetryPolicy(int retryCount)
  {
    if (retryCount <= 0 || retryCount > 10) {
      throw new IllegalArgumentException("Retry count must be in range 1..10");
    }
    this.retryLimit = retryCount;
  }

  @Override
  public final boolean allowSize(int size)
  {
    return true;
  }

  @Override
  public final boolean allowRetry(int errorCount)
  {
    // With a limit of 3, counts 0, 1 and 2 allow a retry and 3 does not.
    return errorCount < retryLimit;
  }

  @Override
  public final boolean isActive()
  {
    return true;
  }
}
