/*
 * Runs update requests one at a time on a worker thread: submit hands over a request and wakes
 * run, which checks the store, asks the policy whether the size is acceptable, downloads the
 * listed files and reports each stage to an optional system listener and to the request's
 * listener. A ChangeStoreException restarts the pass once; a second one is reported as fatal. The
 * software update lock in UpdateLockState is set before the work starts and cleared after a
 * successful run.
 */
package ru.torteza.update.updater;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.UpdateException;

public final class UpdateWorker implements Runnable
{
  /**
   * Holds at most one request; submit refuses new ones until run clears this after finishing the
   * current request.
   */
  private UpdateRequest pendingRequest;
  private Logger logger;
  private UpdateStateListener systemListener;
  private UpdateStateListener requestListener;

  public UpdateWorker(UpdateStateListener system)
  {
    this.systemListener = system;
    this.logger = Logger.getLogger("update");
    // Messages to the update logger are not passed on to the appenders of parent loggers.
    this.logger.setAdditivity(false);
  }

  /**
   * Returns false without waiting if a request is pending or running; otherwise it stores the
   * request and wakes the thread blocked in run.
   */
  public final boolean submit(UpdateRequest updateRequest)
  {
    synchronized (this) {
      if (pendingRequest == null) {
        pendingRequest = updateRequest;
        notifyAll();
        return true;
      } else {
        return false;
      }
    }
  }

  @Override
  public final void run()
  {
    logger.info("Start thread");
    while (!Thread.currentThread().isInterrupted()) {
      try {
        // Wait for request
        synchronized (this) {
          // Blocks until submit sets a request. An interrupt here ends the loop through the
          // InterruptedException handler.
          while (pendingRequest == null) {
            wait();
          }
        }
        // Kept in a field so the notify helpers reach this request's listener.
        requestListener = pendingRequest.getStateListener();
        logger.info("Get update request, url: " + pendingRequest.getStore().getLocation());
        UpdateProcessor updater = new UpdateProcessor(pendingRequest.getStore(), pendingRequest.getAppDir(), pendingRequest.getUpdateDir());

        // Cleared again only on the successful path below; the catch blocks leave it as it is.
        UpdateLockState.getInstance().setSoftwareLocked(true);
        try {
          boolean success = false;
          // At most two passes: a ChangeStoreException continues to the next pass, and any other
          // completion breaks out.
          for (int tries = 0; tries < 2; tries++) {
            try {
              notifyStart();
              UpdateSize updateSize;
              if ((updateSize = updater.checkForUpdates()) == null) {
                logger.info("Nothing todo");
                notifyNothingToDo();
              } else {
                if (pendingRequest.getControl().allowSize(updateSize.getSize())) {
                  logger.info("Update confirmed");
                  notifySize(updateSize);
                  long start = System.currentTimeMillis();
                  updater.downloadItems(updateSize.getFiles(), new StateListenerAdapter(requestListener), pendingRequest.getControl());
                  long elapsed;
                  // Timing is logged only when elapsed is positive, which avoids division by zero:
                  // 2048000 bytes in 4000 ms logs 4.00 s and 500.00 kBps.
                  if ((elapsed = System.currentTimeMillis() - start) > 0) {
                    logger.info("Download time: " + String.format("%.2f", (elapsed / 1000.0)) + " s");
                    logger.info("Average speed: " + String.format("%.2f", ((updateSize.getSize() / 1024.0 * 1000.0) / elapsed)) + " kBps");
                  }
                  UpdateMetric metric = new UpdateMetric(updateSize.getSize(), updateSize.getCount(), elapsed);
                  notifyComplete(metric);
                } else {
                  logger.info("Update not confirmed");
                  notifyDeclined();
                }
              }
              success = true;
            } catch (ChangeStoreException ex) {
              logger.info("Needs to restart process", ex);
              continue;
            }
            break;
          }
          // Only two ChangeStoreExceptions in a row lead here; the true flag makes this a global
          // error, so listeners receive onFatalError.
          if (!success) {
            throw new UpdateException(true, "Volative store");
          }
          logger.info("Update successfully finished");
          UpdateLockState.getInstance().setSoftwareLocked(false);
        } catch (UpdateException ex) {
          logger.error("An error occurred when updating: ", ex);
          if (ex.isGlobalError()) {
            notifyFatal(ex);
          } else {
            notifyError(ex, null);
          }
        } catch (IOException ex) {
          logger.error("An error occurred when updating: ", ex);
          notifyError(ex, null);
        }
        // Frees the slot so that the next submit is accepted.
        pendingRequest = null;
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the loop condition ends the thread.
        Thread.currentThread().interrupt();
      }
    }
    logger.info("Stop thread");
  }

  /**
   * The system listener is optional and null-checked, but the request listener is called without a
   * check, so each request has to supply one.
   */
  private void notifyStart()
  {
    if (systemListener != null) {
      systemListener.onStart();
    }
    requestListener.onStart();
  }

  private void notifyNothingToDo()
  {
    if (systemListener != null) {
      systemListener.onNothingToDo();
    }
    requestListener.onNothingToDo();
  }

  private void notifyDeclined()
  {
    if (systemListener != null) {
      systemListener.onUpdateDeclined();
    }
    requestListener.onUpdateDeclined();
  }

  private void notifyComplete(UpdateMetric um)
  {
    if (systemListener != null) {
      systemListener.onUpdateComplete(um);
    }
    requestListener.onUpdateComplete(um);
  }

  private void notifySize(UpdateSize size)
  {
    if (systemListener != null) {
      systemListener.onUpdateSize(size);
    }
    requestListener.onUpdateSize(size);
  }

  private void notifyFatal(Exception ex)
  {
    if (systemListener != null) {
      systemListener.onFatalError(ex);
    }
    requestListener.onFatalError(ex);
  }

  private void notifyError(Exception ex, UpdateMetric metric)
  {
    if (systemListener != null) {
      systemListener.onError(ex, null);
    }
    requestListener.onError(ex, null);
  }


  /**
   * Passes the downloader's progress calls on to the request listener's onDownloadProgress.
   */
  final class StateListenerAdapter implements ProgressListener
  {
    private UpdateStateListener stateListener;
    private UpdateWorker owner;

    public StateListenerAdapter(UpdateStateListener stateListener)
    {
      this.stateListener = stateListener;
    }

    @Override
    public final void onProgress(String title, int total, int progress)
    {
      stateListener.onDownloadProgress(title, total, progress);
    }
  }

}
