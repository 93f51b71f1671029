/*
 * Shared base for pin pad drivers: keeps the current mode, the listener and request objects for
 * it, and two threads, one running the subclass's _run loop and one draining a TaskBus. The select
 * and disable calls validate and record the new mode under the object lock, then queue an
 * EppModeNotifier; the bus thread later calls changeMode, which runs the subclass's _changeMode.
 * Modes 2, 3 and 4 are exclusive: while one is active every select method and disable throws,
 * leaving only changeState to move the device on.
 */
package ru.torteza.hdw.dev.epp.impl;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.TaskBus;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.epp.CryptoApi;
import ru.torteza.hdw.dev.epp.EncryptedPinPad;
import ru.torteza.hdw.dev.epp.EppDriver;
import ru.torteza.hdw.dev.epp.EppKeyListener;
import ru.torteza.hdw.dev.epp.EppOptions;
import ru.torteza.hdw.dev.epp.KeyNotFoundException;
import ru.torteza.hdw.dev.epp.KeyTag;
import ru.torteza.hdw.dev.epp.PinblockRequest;
import ru.torteza.hdw.dev.epp.PlainPinRequest;
import ru.torteza.hdw.dev.epp.ReleaseApi;
import ru.torteza.hdw.dev.epp.UIDStore;
import ru.torteza.io.serial.SerialPort;

public abstract class BaseEpp extends BaseDevice implements EncryptedPinPad, EppDriver,  Runnable {

  private static final String BASE_VERSION = "1.0.1";
  
  protected final TaskBus bus;
  private final List<Thread> threads;
  private final EppOptions eppOptions;

  protected SerialPort port;
  /**
   * Mode codes used in this class: 0 set by disable, 1 by selectOpenMode, 2 by selectCryptoMode, 3
   * by selectPinBlockMode, 4 by selectPlainPinMode. Volatile, though reads here also take the
   * lock.
   */
  protected volatile int deviceMode = 0;
  // api
  protected CryptoApi cryptoApi;
  protected ReleaseApi pinblockApi;
  protected ReleaseApi openPinblockApi;

  protected UIDStore store;

  // listeners

  protected PinblockRequest pinblockRequest;
  protected PlainPinRequest plainPinRequest;

  protected EppKeyListener eppKeyListener;
  
  protected Logger log;

  public BaseEpp(DeviceId deviceId, SerialPort port, Logger log, UIDStore store, EppOptions eppOptions) {
    // The log4j logger is passed to the base class as an SLF4J logger with the same name; a null
    // log throws here.
    super(deviceId, BASE_VERSION, org.slf4j.LoggerFactory.getLogger(log.getName()));
    this.port = port;
    this.log = log;
    this.eppOptions = eppOptions;
    this.bus = new TaskBus(log);
    this.threads = new LinkedList<>();
    // The driver thread runs this object's run method and the second runs the bus; this
    // constructor only creates them.
    this.threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
    this.threads.add(new Thread(bus, "DriverTaskBus"));
  }
  
  // Driver without a serial port
  public BaseEpp(DeviceId deviceId, String baseDrvVersion,
          Logger log, EppOptions eppOptions) {
    // Delegates with no serial port and no UIDStore, so run skips the port log line and the close.
    this(deviceId, (SerialPort)null, log, (UIDStore)null, eppOptions);
  }

  public BaseEpp(DeviceId deviceId, SerialPort port, String baseDrvVersion, Logger log, UIDStore store,
          EppOptions eppOptions) {
    this(deviceId, port, log, store, eppOptions);
  }


  @Override
  public EncryptedPinPad getEpp() {
    return this;
  }
  
  @Override
  public List<Thread> getThreads() {
    return threads;
  }

  @Override
  public final void run() {
    log.info("Start encrypted PINPad driver");
    if (port != null)
      log.info("Port: " + port.asStr());
    log.info("Driver: " + getDeviceId().getType() + ", number: " + getDeviceId().getNumber());
    try {
      _run();
    } catch (InterruptedException ex) {
      // Restores the interrupt flag and falls through, so the port is still closed after an
      // interruption.
      Thread.currentThread().interrupt();
    }
    if (port != null)
      port.close();
    log.info("Stop thread");
  }
  
  protected abstract void _run() throws InterruptedException;
  
  protected abstract void _changeMode(int mode) throws IOException, InterruptedException;

  @Override
  public synchronized int getMode() {
    return deviceMode;
  }

  @Override
  public synchronized void disable() {
    if (modeIsExclusive())
      throw new IllegalStateException("The device is used in exclusive mode");
    changeState(0);
  }
  
  /**
   * Runs on the bus thread. A failed switch into mode 3 or 4 reports error code 4 to that
   * request's listener if one was stored; other failures are only logged.
   */
  protected void changeMode(int mode) {
    try {
      _changeMode(mode);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    } catch (Exception ex) {
      log.warn(ex.getMessage());
      if (mode == 3 && pinblockRequest != null) {
        pinblockRequest.getListener().onError(4);
      }
      if (mode == 4 && plainPinRequest != null) {
        plainPinRequest.getListener().onError(4);
      }
    }
  }

  @Override
  public synchronized void selectOpenMode(EppKeyListener listener) {
    if (modeIsExclusive())
      throw new IllegalStateException("The device is used in exclusive mode");
    this.eppKeyListener = listener;
    changeState(1);
  }

  @Override
  public synchronized CryptoApi selectCryptoMode() {
    if (modeIsExclusive())
      throw new IllegalStateException("The device is used in exclusive mode");
    if (deviceMode == 2) {
      throw new IllegalStateException("The device is in this state");
    }
    changeState(2);
    return cryptoApi;
  }

  @Override
  public synchronized ReleaseApi selectPinBlockMode(PinblockRequest request) {
    if (modeIsExclusive())
      throw new IllegalStateException("The device is used in exclusive mode");
    if (deviceMode == 3) {
      throw new IllegalStateException("The device is in this state");
    }
    // The mode changes and the notifier is queued before the request is stored, all within this
    // one lock hold.
    changeState(3);
    this.pinblockRequest = request;
    return pinblockApi;
  }

  @Override
  public synchronized ReleaseApi selectPlainPinMode(PlainPinRequest request) {
    if (modeIsExclusive())
      throw new IllegalStateException("The device is used in exclusive mode");
    if (deviceMode == 4) {
      throw new IllegalStateException("The device is in this state");
    }
    changeState(4);
    this.plainPinRequest = request;
    return openPinblockApi;
  }

  protected synchronized boolean modeIsExclusive() {
    return deviceMode == 3 || deviceMode == 2
            || deviceMode == 4;
  }

  protected void addThread(Thread thread) {
    if (thread == null) {
      throw new NullPointerException("Thread is null");
    }
    this.threads.add(thread);
  }

  public void changeState(int newState) {
    synchronized (this) {
      // The field changes at once while the device switch happens later on the bus thread, so
      // getMode can report a mode the hardware has not reached yet or failed to reach.
      deviceMode = newState;
      bus.addTask(new EppModeNotifier(newState));
    }
  }

  public void setEppKeyListener(EppKeyListener eppKeyListener) {
    synchronized (this) {
      this.eppKeyListener = eppKeyListener;
    }
  }
  
  public EppOptions getOptions() {
    return this.eppOptions;
  }
  
  protected void checkPinMk() throws IOException {
    try{
      // Probes slot 1 of the pin key; only KeyNotFoundException becomes a one-time problem notice,
      // and other IOExceptions propagate to the caller.
      getKcv(1, KeyTag.PinKey);
    } catch(KeyNotFoundException ex) {
      notifyProblemOnce("Master key " + KeyTag.PinKey + " is not found"); 
    }
  }

  private class EppModeNotifier implements Runnable {

    private final int mode;

    public EppModeNotifier(int mode) {
      this.mode = mode;
    }

    @Override
    public void run() {
      changeMode(this.mode);
    }

  }

}
