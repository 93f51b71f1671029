/*
 * Common device base that keeps the last state and info and notifies listeners when they change.
 * Subclass drivers report each exchange through onConnSuccess or onConnError. These feed a
 * ConnStat window and a consecutive-error counter, which mark the state unstable with a high flag
 * bit or switch it to state -2. A shared wait object lets the sleep methods be cut short by
 * notifySleep, and problem messages go to problem listeners, either every time or once per
 * message.
 */
package ru.torteza.hdw.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.Hardware;
import ru.torteza.hdw.dev.sensors.Sensor;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.hdw.handling.HdwMsg;
import ru.torteza.io.PortNotExistException;

public abstract class BaseDevice implements Device {
  private final DeviceId deviceId;
  private final String baseDrvVersion;
  private final Logger log;
  private final Set<DeviceStateListener> stateListeners = new HashSet<DeviceStateListener>();
  private final Set<DeviceInfoListener> infoListeners = new HashSet<DeviceInfoListener>();
  private final Object sleepSync = new Object();
  private final Random rnd = new Random();
  /**
   * Hash codes of messages already sent by notifyProblemOnce; entries are never removed.
   */
  private final Set<Integer> uniques = new HashSet<Integer>();

  private DeviceState state;
  private DeviceInfo deviceInfo;
  private Set<DeviceProblemListener> problemListeners = new HashSet<DeviceProblemListener>();
  /**
   * Consecutive I/O errors, capped at 5 and cleared by onConnSuccess.
   */
  private int ioErrorCount;
  /**
   * Set by notifySleep and cleared by the next makeSleep call that finds it set.
   */
  private boolean sleepFlag;
  /**
   * Current statistics window; replaced by a new one at the first fact recorded after it has
   * covered 10 minutes.
   */
  private ConnStat connStat;
  /**
   * Result of the last finished window; it decides the high flag bit on every new state.
   */
  private boolean unstableConn;


  public BaseDevice(DeviceId deviceId, String baseDrvVersion, Logger log) {
    if (deviceId == null) throw new NullPointerException("DeviceId is null");
    if (baseDrvVersion == null) throw new NullPointerException("Base driver version is null");
    if (log == null) throw new NullPointerException("Logger is null");
    this.deviceId = deviceId;
    this.baseDrvVersion = baseDrvVersion;
    this.log = log;
    // Starts at state -6 until the driver reports one.
    this.state = new DeviceState(deviceId.getDeviceClass(), -6);
    this.connStat = new ConnStat();
  }

  @Override
  final public DeviceState getLastState() {
    return state;
  }

  @Override
  public boolean isOperable() {
    DeviceState ds = getLastState();
    return ds != null ? ds.isOk() : false;
  }

  @Override
  final public void addStateListener(DeviceStateListener deviceStateListener) {
    if (deviceStateListener == null) throw new NullPointerException("Listener is null");
    // The listeners are kept in a HashSet, so adding an equal listener twice keeps one entry.
    stateListeners.add(deviceStateListener);
  }

  @Override
  final public void removeStateListener(DeviceStateListener deviceStateListener) {
    if (deviceStateListener == null) throw new NullPointerException("Listener is null");
    stateListeners.remove(deviceStateListener);
  }

  @Override
  final public DeviceInfo getLastInfo() {
    return deviceInfo;
  }

  @Override
  final public void addDeviceProblemListener(DeviceProblemListener problemListener) {
    if (problemListener == null) throw new NullPointerException("Listener is null");
    problemListeners.add(problemListener);
  }

  @Override
  final public void removeDeviceProblemListener(DeviceProblemListener problemListener) {
    if (problemListener == null) throw new NullPointerException("Listener is null");
    problemListeners.remove(problemListener);
  }

  @Override
  final public void addDeviceInfoListener(DeviceInfoListener deviceInfoListener) {
    if (deviceInfoListener == null) throw new NullPointerException("Listener is null");
    infoListeners.add(deviceInfoListener);
  }

  @Override
  final public void removeDeviceInfoListener(DeviceInfoListener deviceInfoListener) {
    if (deviceInfoListener == null) throw new NullPointerException("Listener is null");
    infoListeners.remove(deviceInfoListener);
  }

  protected final void updateDeviceInfo(DeviceInfo deviceInfo) {
    // Prefixes the base version before comparing, so base "1.0" and driver "2.3" give "1.0/2.3";
    // the caller's DeviceInfo object is changed in place.
    if (!baseDrvVersion.isEmpty()) {
      deviceInfo.setDriver(baseDrvVersion + "/" + deviceInfo.getDriver());
    }
    // Listeners hear only infos that differ from the stored one.
    if (this.deviceInfo == null || !this.deviceInfo.equals(deviceInfo)) {
      log.info("Update device info: {}", deviceInfo);
      this.deviceInfo = deviceInfo;
      for (DeviceInfoListener dil : infoListeners) {
        dil.onDeviceInfo(deviceInfo);
      }
    }
  }

  protected final void updateState(int state) {
    // Builds the state with the connection flag applied, so the high bit reflects the last window.
    updateState(new DeviceState(deviceId.getDeviceClass(), state, enrichFlags(0)));
  }

  /**
   * Update state with additional flags
   *
   * @param state device state
   * @param flags device flags for current state (error interfaces, etc)
   *              flag valued in each driver separately
   */
  protected final void updateState(int state, int flags) {
    updateState(new DeviceState(deviceId.getDeviceClass(), state, enrichFlags(flags)));
  }

  protected final void updateState(DeviceState state) {
    if (state == null) throw new IllegalArgumentException("DeviceState can't be null");
    // Equal states are dropped, so listeners run only on a real change, on the caller's thread.
    if (!this.state.equals(state)) {
      log.info("Update state: {}({})", this.state, HdwMsg.getState(this.state));
      log.info("          --> {}({})", state, HdwMsg.getState(state));
      this.state = state;
      for (DeviceStateListener dsl : stateListeners) {
        dsl.onState(state);
      }
    }
  }

  private void processConnectionState(boolean error) {
    connStat.addFact(error);
    // analyze connection stat in determine periods and resend current state
    if (connStat.isCollectedFor(10)) {
      unstableConn = connStat.isThresholdReached(5);
      log.info("Connection stat: {}, unstable={}", connStat, unstableConn);
      // resend last state to force notify listeners with unstable conn flag
      updateState(state.getState(), state.getFlags());
      connStat = new ConnStat();
    }
  }

  // the highest bit marks an unstable connection
  private int enrichFlags(int flags) {
    // For example, flags 0x3 become 0x80000003 when unstable and stay 0x3 otherwise.
    return unstableConn ? flags | 0x80000000
        : flags & 0x7fffffff;
  }

  /**
   * Resets the i/o error counter after a successful exchange
   */
  protected final void onConnSuccess() {
    ioErrorCount = 0;
    processConnectionState(false);
  }

  protected final void onConnError(Exception ex) {
    processConnectionState(true);
    if (Hardware.ioDebugEnable()) log.error("Error on i/o: ", ex);
    else log.error("Error on i/o: " + ex.getMessage());
    // change device state
    if (ioErrorCount < 5) {
      ioErrorCount++;
      if (ioErrorCount == 5) {
        updateState(new DeviceState(deviceId.getDeviceClass(), -2));
      }
    }
  }

  protected final void onConnErrorWithSleep(Exception ex) throws InterruptedException {
    onConnError(ex);
    // A missing port waits 5 s; any other error waits 500 to 999 ms.
    if (ex instanceof PortNotExistException) {
      sleep(1000 * 5);
    } else {
      randomSleep(500, 500);
    }
  }

  /**
   * Supports device wakeup and stop thread using notifySleep method
   */
  final public void sleep(int timeout) throws InterruptedException {
    checkTimeout(timeout, "Timeout");
    makeSleep(timeout);
  }

  /**
   * Sleep from 0 to MaxTimeout
   */
  final public void randomSleep(int maxTimeout) throws InterruptedException {
    checkTimeout(maxTimeout, "MaxTimeout");
    // nextInt gives 0..max-1, so the wait is 1..max ms.
    makeSleep(1 + rnd.nextInt(maxTimeout));
  }

  /**
   * Sleep from ConstTimeout to ConstTimeout + RandomTimeout
   */
  final public void randomSleep(int constTimeout, int randomTimeout) throws InterruptedException {
    checkTimeout(constTimeout, "ConstTimeout");
    checkTimeout(randomTimeout, "RandomTimeout");
    // Waits from constTimeout up to constTimeout + randomTimeout - 1 ms.
    makeSleep(constTimeout + rnd.nextInt(randomTimeout));
  }

  public void makeSleep(int timeout) throws InterruptedException {
    synchronized (sleepSync) {
      // A wakeup requested while no thread is sleeping makes the next sleep return at once. A
      // wakeup that arrives during a wait stays set, so the following sleep is skipped.
      if (!sleepFlag) {
        sleepSync.wait(timeout);
      } else {
        sleepFlag = false;
      }
    }
  }

  /**
   * Wakeup from sleep
   */
  final public void notifySleep() {
    synchronized (sleepSync) {
      sleepFlag = true;
      // notifyAll wakes every thread waiting in makeSleep.
      sleepSync.notifyAll();
    }
  }

  private void checkTimeout(int timeout, String name) {
    if (timeout <= 0) throw new IllegalArgumentException(name + " must be positive");
  }

  /**
   * Notify all problem listener that some problem was occurred
   */
  final public void notifyProblem(String msg) {
    String nMsg;
    // Null or empty messages are reported as Unknown.
    if (msg == null || msg.isEmpty()) nMsg = "Unknown";
    else nMsg = msg;
    log.error("Notify problem: {}", nMsg);
    for (DeviceProblemListener dpl : problemListeners) {
      dpl.onProblem(deviceId, nMsg);
    }
  }

  /**
   * Notify all problem listener that some problem was occurred once for this message
   */
  final public void notifyProblemOnce(String msg) {
    String nMsg;
    if (msg == null || msg.isEmpty()) nMsg = "Unknown";
    else nMsg = msg;
    // Duplicates are detected by hash code, so the set stores ints rather than the messages
    // themselves.
    if (!uniques.contains(nMsg.hashCode())) {
      uniques.add(nMsg.hashCode());
      log.error("Notify problem once: {}", nMsg);

      for (DeviceProblemListener dpl : problemListeners) {
        dpl.onProblem(deviceId, nMsg);
      }
    }
  }

  final protected void notifySensorEvent(int sensorType, int sensorId, int value) {
    // Drivers without sensors return null here, which turns sensor events into no-ops; otherwise
    // every sensor matching both type and id gets the value.
    if (getSensors() == null) return;
    for (Sensor s : getSensors()) {
      if (s.getType() == sensorType && s.getId() == sensorId) {
        s.notifyListeners(value);
      }
    }
  }

  @Override
  public DeviceId getDeviceId() {
    return deviceId;
  }

  /**
   * Override this method
   */
  @Override
  public UpdateApi getUpdateApi() {
    return null;
  }

  /**
   * Override this method
   */
  @Override
  public ArrayList<Sensor> getSensors() {
    return null;
  }
}
