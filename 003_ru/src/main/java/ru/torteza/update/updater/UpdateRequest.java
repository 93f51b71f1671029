/*
 * Bundles what one update run needs: the store to download from, the policy for size and retries,
 * the two directories handed to UpdateProcessor, and the listener for this request's events.
 * UpdateWorker receives it through submit and reads each part when the run starts.
 */
package ru.torteza.update.updater;

import java.io.File;

public final class UpdateRequest
{
  private UpdateStore store;
  private UpdatePolicy control;
  private File appDir;
  private File updateDir;
  private UpdateStateListener stateListener;

  public UpdateRequest(UpdateStore updateStore, UpdatePolicy updateControl, File appDir, File updateDir, UpdateStateListener stateListener)
  {
    this.store = updateStore;
    this.control = updateControl;
    this.appDir = appDir;
    this.updateDir = updateDir;
    this.stateListener = stateListener;
  }

  public final File getAppDir()
  {
    return appDir;
  }

  public final UpdatePolicy getControl()
  {
    return control;
  }

  public final File getUpdateDir()
  {
    return updateDir;
  }

  public final UpdateStore getStore()
  {
    return store;
  }

  public final UpdateStateListener getStateListener()
  {
    return stateListener;
  }
}
