/*
 * Base for serial watchdog drivers: a subclass supplies opening, closing, keep-alive and
 * missed-kick handling, while run drives them in a loop on the thread created in the constructor.
 * kick, from any thread, only queues a token; each pass of run waits up to 5 seconds for one and
 * calls sendKeepAlive if it came or handleTimeout if not. getThreads hands out that unstarted
 * thread, and interrupting it stops the loop, after which the device and the port are closed.
 */
package ru.torteza.hdw.dev.watchdog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.SerialPortInfo;

public abstract class WatchdogDriver extends BaseDevice implements Runnable, KickableWatchdog,
                                                            WatchdogDriverAccess {

  private static final String VERSION = "c2.0.0";

  private final List<Thread> threads;
  private final SerialPort port;
  private final Logger log;
  private final BlockingQueue<Integer> kickQueue = new LinkedBlockingDeque<>();

  /**
   * Creates but does not start the single worker thread that executes run; its name embeds the
   * driver type.
   */
  protected WatchdogDriver(String type, SerialPort port, Logger log) {
    super(new DeviceId((short) 5, type, (short) 0), VERSION, log);
    this.port = port;
    this.log = log;
    this.threads = new LinkedList<>();
    this.threads.add(new Thread(this, "drv(" + type + ")"));
  }

  @Override
  public final KickableWatchdog getWatchdog() {
    return this;
  }

  @Override
  public final List<Thread> getThreads() {
    return threads;
  }

  @Override
  public final void kick() {

    // The queued value is ignored, since run only checks whether poll returned an element, so
    // three kicks queued before a poll give three keep-alives in a row without waiting.
    kickQueue.add(0);
    wakeUp();
  }

  protected abstract void openDevice() throws IOException;

  protected abstract void closeDevice();

  protected abstract void sendKeepAlive() throws IOException, InterruptedException;

  protected abstract void handleTimeout() throws IOException, InterruptedException;


  @Override
  public void run() {

    log.info("Start watchdog driver");
    log.info("Port: " + SerialPortInfo.describe(port));
    log.info("Driver: " + getDeviceId().getType() + ", number: " + getDeviceId().getNumber());

    updateInfo(createDeviceInfo());
    setStateCode(0);

    int count = 0;
    boolean opened = false;

    try {
      while (!Thread.currentThread().isInterrupted()) {

        try {
          // opened stays false when openDevice throws, so the next pass retries the open after the
          // error pause.
          if (!opened) {
            openDevice();
            opened = true;
          }

          // wait for a kick or for the timeout
          Integer kicked = kickQueue.poll(5, TimeUnit.SECONDS);

          // Logs a heartbeat every 100 passes; with no kicks each pass lasts about 5 seconds, so
          // about every 500 seconds.
          if (++count == 100) {
            log.info("State done");
            count = 0;
          }
          if (kicked == null) {
            handleTimeout();
          } else {
            sendKeepAlive();
          }

        } catch (IOException ex) {

          // An IOException from open, keep-alive or timeout handling is reported and the loop goes
          // on; the pause keeps a failing device from spinning it.
          onError(ex);
          pause(1000); //throttle
        }
      }
    } catch (InterruptedException ex) {
      // poll clears the interrupt flag when it throws, so it is set again for code further up the
      // stack.
      Thread.currentThread().interrupt();
    }

    log.info("Stop device");
    // closeDevice runs only after a successful openDevice; the port is closed afterwards either
    // way.
    if (opened) {
      closeDevice();
    }
    log.info("Done");

    port.close();
    log.info("Stop thread");
  }

  private DeviceInfo createDeviceInfo() {
    DeviceId did = getDeviceId();
    DeviceInfo di = new DeviceInfo(did.getDeviceClass(), did.getType());
    di.setPort(SerialPortInfo.describe(port));
    return di;
  }

  private static void noop() {
  }

}
