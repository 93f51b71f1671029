/*
 * Runs queued tasks one at a time on whichever thread calls run, taking them from an unbounded
 * queue that addTask can fill from other threads.
 */
package ru.torteza.hdw;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

public class TaskBus implements Runnable {
  private final BlockingQueue<Runnable> tasks;
  private final Logger log;

  public TaskBus(Logger log) {
    if (log == null) throw new NullPointerException("Logger is not set");
    this.log = log;
    tasks = new LinkedBlockingQueue<Runnable>();
  }

  public void addTask(Runnable run) {
    tasks.add(run);
  }

  @Override
  public void run() {
    try {
      while (!Thread.currentThread().isInterrupted()) {
        Runnable run = tasks.take();
        try {
          // A throwing task is logged and skipped, so the loop keeps serving later tasks.
          run.run();
        } catch (Throwable ex) {
          log.error("Error on task: " + run, ex);
        }
      }

    } catch (InterruptedException ex) {
      log.error("Tus bus was interrupt");
      // Sets the interrupt flag again so the thread's owner can still see it.
      Thread.currentThread().interrupt();
    }
  }
}
