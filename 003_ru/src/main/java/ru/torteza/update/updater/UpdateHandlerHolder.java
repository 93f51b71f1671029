/*
 * Holds one shared UpdateWorker in a static field, null until setHandler is called.
 */
package ru.torteza.update.updater;

public final class UpdateHandlerHolder
{
  private static UpdateWorker handler;

  public static UpdateWorker getHandler()
  {
    return handler;
  }

  public static void setHandler(UpdateWorker updateHandler)
  {
    handler = updateHandler;
  }
}
