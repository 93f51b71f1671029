/*
 * Callback that receives a titled progress count against a total.
 */
package ru.torteza.update.updater;

public interface ProgressListener
{
  void onProgress(String title, int total, int progress);
}
