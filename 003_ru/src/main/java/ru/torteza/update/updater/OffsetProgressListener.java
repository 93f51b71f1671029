/*
 * Shifts progress reported for one part of a larger job, so the wrapped listener sees overall
 * figures.
 */
package ru.torteza.update.updater;

public final class OffsetProgressListener implements ProgressListener
{
  private ProgressListener delegate;
  private int parentTotal;
  private int parentProgress;

  public OffsetProgressListener(ProgressListener parentListener, int parentTotal, int parentProgress)
  {
    this.delegate = parentListener;
    this.parentTotal = parentTotal;
    this.parentProgress = parentProgress;
  }

  @Override
  public final void onProgress(String title, int total, int progress)
  {
    // The part's own total is dropped: with base 300 of 1000, a part progress of 50 is passed on
    // as 350 of 1000.
    delegate.onProgress(title, parentTotal, parentProgress + progress);
  }
}
