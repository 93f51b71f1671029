/*
 * Counts failed and successful exchanges from its creation time. It answers whether the error
 * share reaches a given percentage and whether enough whole minutes have passed.
 */
package ru.torteza.hdw.base;

class ConnStat {
  private final long from;
  private int errorCount;
  private int successCount;

  public ConnStat() {
    this.from = System.currentTimeMillis();
  }

  public int getErrorCount() {
    return errorCount;
  }

  public int getSuccessCount() {
    return successCount;
  }

  public void addFact(boolean error) {
    if(error) errorCount++;
    else successCount++;
  }

  public boolean isThresholdReached(int threshold) {
    if(threshold < 1 || threshold >= 100) throw new IllegalArgumentException("Threshold must be in range 1..99%");
    int total = errorCount + successCount;
    // Needs at least 10 facts and one success; for example, 1 error and 9 successes give 10%,
    // which meets a threshold of 5.
    if(total < 10 || successCount == 0) return false;
    double k = errorCount * 100.0 / (errorCount + successCount);
    return k >= threshold;
  }

  public boolean isCollectedFor(final int minutes) {
    if(minutes < 1 || minutes > 1440) throw new IllegalArgumentException("Minutes must be in range 1..1440");
    long curr = System.currentTimeMillis();
    // A clock set back before from counts as collected, so the window still ends; elapsed time is
    // cut down to whole minutes.
    return curr < from || ((curr - from)/1000/60) >= minutes;
  }

  @Override
  public String toString() {
    return "ConnStat{" +
        "from=" + from +
        ", errorCount=" + errorCount +
        ", successCount=" + successCount +
        '}';
  }
}
