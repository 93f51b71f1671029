/*
 * Receives the stages of an update run from UpdateWorker: start, nothing to do, size, progress,
 * completion, decline and errors.
 */
package ru.torteza.update.updater;

public interface UpdateStateListener
{
  void onStart();

  void onNothingToDo();

  void onUpdateSize(UpdateSize size);

  void onDownloadProgress(String title, int total, int progress);

  void onUpdateComplete(UpdateMetric metric);

  void onUpdateDeclined();

  void onError(Exception error, UpdateMetric metric);

  void onFatalError(Exception error);
}
