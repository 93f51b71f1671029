/*
 * Base for webcam drivers: it gives each driver its device id, one worker thread running the
 * subclass's run, and the registry for motion and state listeners. The constructor only creates
 * the thread; getThreads hands it out for the caller to start, and getDevice returns the driver
 * itself as its WebcamDevice view.
 */
package ru.torteza.hdw.dev.webcam;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.handling.DeviceInfo;

public abstract class WebcamDriver extends BaseDevice implements Runnable, WebcamDevice, WebcamDeviceAccess {

  private static final String VERSION = "2.0.0";

  private List<Thread> threads = new LinkedList<>();

  private final Logger log;

  private WebcamOptions options;

  private final Set<WebcamMotionListener> listeners = new HashSet<>();

  private WebcamStateListener stateListener;


  /**
   * The thread name embeds the driver type so a thread dump shows which driver it belongs to.
   */
  protected WebcamDriver(String type, WebcamOptions options, Logger log) {
    super(new DeviceId((short) 23, type, (short) 0), VERSION, log);
    this.log = log;

    this.threads.add(new Thread(this, "drv(" + type + ")"));
  }

  @Override
  public final List<Thread> getThreads() {
    return threads;
  }

  @Override
  public final WebcamDevice getDevice() {
    return this;
  }

  private void validatePhoto(BufferedImage photo) {
    if (photo == null) {
      log.error("Photo is null");
      return;
    }
  }

  private void notifyError() {
    log.info("Notify error");
  }

  private void notifyMotion() {
    log.info("Notify motion");
    for (WebcamMotionListener l : listeners) {
      // listeners are not called here
    }
  }

  @Override
  public final void addMotionListener(WebcamMotionListener listener) {
    if (listener == null) {
      throw new NullPointerException("Listener is null");
    }

    // A HashSet, so adding the same listener twice keeps one entry and a single remove drops it;
    // null is rejected before the set is touched.
    listeners.add(listener);
  }

  @Override
  public final void removeMotionListener(WebcamMotionListener listener) {
    if (listener == null) {
      throw new NullPointerException("Listener is null");
    }

    listeners.remove(listener);
  }

  @Override
  public final void setStateListener(WebcamStateListener listener) {
    if (listener == null) {
      throw new NullPointerException("Listener is null");
    }

    // Only one state listener is kept; each call replaces the previous one.
    this.stateListener = listener;
  }

  private DeviceInfo createDeviceInfo() {
    DeviceId did = getDeviceId();
    DeviceInfo di = new DeviceInfo(did.getDeviceClass(), did.getType());
    // No serial port backs a webcam, so the info reports "n/a" where watchdog drivers put the port
    // description.
    di.setPort("n/a");
    return di;
  }

}
