/*
 * On its first execution, enqueues a SoftwareFault event and starts a daemon thread that asks
 * SafeReboot for a reboot after ten minutes; later executions do nothing.
 */
package ru.torteza.application;

import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.srv.queue.QueueAction;

/**
 * Hard drive fault event monitor
 */
public final class HddFaultMonitor implements QueueAction {

  private boolean started;
  private final QueuedServerConnector client;

  public HddFaultMonitor(final QueuedServerConnector client) {
    this.client = client;
  }

  @Override
  public final void execute() {
    if (!started) {
      started = true;
      // With a null client the event is skipped, but the delayed reboot still starts.
      if (client != null){
        client.enqueueEvent(new Event(EventType.SoftwareFault, "hdd error"));
      }

      final Thread th; (th = new Thread(new DelayedReboot(), "LocalRunner")).setDaemon(true);
      th.start();
    }
  }

  final class DelayedReboot implements Runnable {
    @Override
    public final void run() {
      try{
        Thread.sleep(10 * 60 * 1000); //ждем 10 минут
        SafeReboot.getInstance().reboot();
      } catch (InterruptedException ex){
        // An interrupted wait restores the interrupt flag and gives up the reboot.
        Thread.currentThread().interrupt();
      }
    }
  }
}
