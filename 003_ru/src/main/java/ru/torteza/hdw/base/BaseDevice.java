/*
 * Base class for device drivers that holds a device's identity, current state and descriptive
 * info, and tells the registered state, info and problem listeners when these change. Subclasses
 * report each I/O outcome through onSuccess or onError. These calls feed a consecutive-error
 * counter and a ConnectionStats window, and each closed window decides whether the top "unstable"
 * bit is set in the state flags. Driver loops sleep through pause or pauseWithJitter, which share
 * one lock and flag with wakeUp so another thread can end a pause early. Sensors and the firmware
 * updater are null unless a subclass overrides their getters.
 */
package ru.torteza.hdw.base;

import static java.util.Objects.requireNonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.HardwareConfig;
import ru.torteza.hdw.dev.sensor.Sensor;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;
import ru.torteza.hdw.handling.HdwMsg;
import ru.torteza.io.PortNotExistException;

public abstract class BaseDevice implements Device {
    private final DeviceId deviceId;
    private final String driverVersion;
    private final Logger logger;

    /**
     * Listener sets are HashSets, so adding the same listener twice registers it once, and
     * removing an absent one does nothing.
     */
    private final Set<DeviceStateListener> stateListeners = new HashSet<>();
    private final Set<DeviceInfoListener> infoListeners = new HashSet<>();

    /**
     * Guards only wakeupFlag, so pause and wakeUp can run on different threads.
     */
    private final Object lock = new Object();
    private final Random random = new Random();

    /**
     * Hash codes of messages already sent by notifyProblemOnce.
     */
    private final Set<Integer> reportedProblemHashes = new HashSet<>();

    /**
     * Set in the constructor, and setState rejects null, so this is never null afterwards.
     */
    private DeviceState state;
    private DeviceInfo info;

    private Set<DeviceProblemListener> problemListeners = new HashSet<>();

    /**
     * Counts errors since the last success and stops at 5.
     */
    private int consecutiveErrors;
    private boolean wakeupFlag;
    /**
     * Results of the current statistics window; replaced by a fresh window each time one expires.
     */
    private ConnectionStats connStats;
    /**
     * Verdict of the last closed window; applyUnstableFlag reads it whenever a state is built.
     */
    private boolean unstable;

	/******************************************************************************************************************
     * Конструктор и стандартные методы для "devId"
     ****************************************************************************************************************/
    public BaseDevice(DeviceId devId, String baseDrvVersion, Logger logger) {
        this.deviceId = requireNonNull(devId, "DeviceId is null");
        this.driverVersion = requireNonNull(baseDrvVersion, "Base driver version is null");
        this.logger = requireNonNull(logger, "Logger is null");

        // Starts with state code -6 and no flags, so the first report with a different code or
        // flags notifies the listeners.
        this.state = new DeviceState(devId.getDeviceClass(), -6);
        this.connStats = new ConnectionStats();
    }

    @Override
    public final DeviceId getDeviceId() {
        return deviceId;
    }

	/******************************************************************************************************************
     * Состояние устройства
     ****************************************************************************************************************/
    @Override
    public final DeviceState getState() {
        return state;
    }

    @Override
    public final boolean isOk() {
        return (state != null && state.isOk());
    }

    @Override
    public final void addStateListener(DeviceStateListener deviceStateListener) {
        if (deviceStateListener == null) {
            throw new NullPointerException("Listener is null");
        }
        stateListeners.add(deviceStateListener);
    }

    @Override
    public final void removeStateListener(DeviceStateListener deviceStateListener) {
        if (deviceStateListener == null) {
            throw new NullPointerException("Listener is null");
        }
        stateListeners.remove(deviceStateListener);
    }

	/******************************************************************************************************************
     * Информация об устройстве
     ****************************************************************************************************************/
    @Override
    public final DeviceInfo getInfo() {
        return info;
    }

    @Override
    public final void addProblemListener(DeviceProblemListener problemListener) {
        if (problemListener == null) {
            throw new NullPointerException("Listener is null");
        }
        problemListeners.add(problemListener);
    }

    @Override
    public final void removeProblemListener(DeviceProblemListener problemListener) {
        if (problemListener == null) {
            throw new NullPointerException("Listener is null");
        }
        problemListeners.remove(problemListener);
    }

    @Override
    public final void addInfoListener(DeviceInfoListener deviceInfoListener) {
        if (deviceInfoListener == null) {
            throw new NullPointerException("Listener is null");
        }
        infoListeners.add(deviceInfoListener);
    }

    @Override
    public final void removeInfoListener(DeviceInfoListener deviceInfoListener) {
        if (deviceInfoListener == null) {
            throw new NullPointerException("Listener is null");
        }
        infoListeners.remove(deviceInfoListener);
    }

	/******************************************************************************************************************
     * Методы для использования в реализации устройств
     ****************************************************************************************************************/
    protected final void updateInfo(DeviceInfo deviceInfo) {
        // Prefixes the base driver version, changing the caller's object: base version "2" and
        // driver "x" give "2/x".
        if (!driverVersion.isEmpty()) {
            deviceInfo.setDriver(driverVersion + "/" + deviceInfo.getDriver());
        }

        // info is null until the first call, so the first call always stores and notifies; after
        // that, only an info that is not equal to the stored one does.
        if (info == null || !info.equals(deviceInfo)) {
            logger.info("Update device info: {}", deviceInfo);
            info = deviceInfo;
            for (DeviceInfoListener listener : infoListeners) {
                listener.onDeviceInfo(deviceInfo);
            }
        }
    }

    protected final void setStateCode(int stateCode) {
        // Builds the state with no flags except the unstable bit, which is kept in step with the
        // last statistics window.
        setState(new DeviceState(deviceId.getDeviceClass(), stateCode, applyUnstableFlag(0)));
    }

    protected final void setStateWithFlags(int stateCode, int flags) {
        setState(new DeviceState(deviceId.getDeviceClass(), stateCode, applyUnstableFlag(flags)));
    }

    protected final void setState(DeviceState newState) {
        if (newState == null) {
            throw new IllegalArgumentException("DeviceState can't be null");
        }

        // Listeners hear only real changes, judged by equals; the old and new states are logged
        // together before the swap.
        if (!state.equals(newState)) {
            logger.info("Update state: {}({})", state, HdwMsg.getState(state));
            logger.info("          --> {}({})", newState, HdwMsg.getState(newState));
            state = newState;
            for (DeviceStateListener listener : stateListeners) {
                listener.onState(newState);
            }
        }
    }

    /**
     * Each result goes into the current window, and a window is closed once it is 10 minutes old.
     */
    private void recordResult(boolean error) {
        connStats.record(error);
        if (connStats.isExpired(10)) {
            // Unstable means at least 5 percent errors among at least 10 results.
            unstable = connStats.isUnstable(5);
            logger.info("Connection stat: {}, unstable={}", connStats, unstable);
            // Re-issues the current code and flags so the unstable bit is recomputed; listeners
            // are notified only if the bit actually changed.
            setStateWithFlags(state.getState(), state.getFlags());
            connStats = new ConnectionStats();
        }
    }

    // Старший бит флагов состояния отмечает нестабильное соединение
    private int applyUnstableFlag(int flags) {
        // For example, flags 0x5 become 0x80000005 while unstable, and 0x80000005 goes back to 0x5
        // once stable.
        if (unstable) {
            return flags | 0x80000000;
        } else {
            return flags & 0x7fffffff;
        }
    }

    protected final void onSuccess() {
        // A success ends the error streak, so a later streak can again reach 5 and set state -2.
        consecutiveErrors = 0;
        recordResult(false);
    }

    protected final void onError(Exception ex) {
        recordResult(true);
        // The full stack trace is logged only in I/O debug mode; otherwise only the message is
        // logged.
        if (HardwareConfig.isIoDebug()) {
            logger.error("Error on i/o: ", ex);
        } else {
            logger.error("Error on i/o: {}", ex.getMessage());
        }
        // Because the counter stops at 5, state -2 is set once per streak rather than on every
        // further error.
        if (consecutiveErrors < 5) {
            consecutiveErrors++;
            if (consecutiveErrors == 5) {
                setState(new DeviceState(deviceId.getDeviceClass(), -2));
            }
        }
    }

    protected final void handleErrorWithDelay(Exception ex) throws InterruptedException {
        onError(ex);
        // A missing port waits a fixed 5000 ms; other errors wait 500 to 999 ms.
        if (ex instanceof PortNotExistException) {
            pause(5000);
        } else {
            pauseWithJitter(500, 500);
        }
    }

    public final void pause(int timeout) throws InterruptedException {
        // Zero or negative timeouts are rejected with IllegalArgumentException.
        checkPositive(timeout, "Timeout");
        awaitWakeup(timeout);
    }

    private void pauseRandom(int maxTimeout) throws InterruptedException {
        checkPositive(maxTimeout, "MaxTimeout");
        awaitWakeup(random.nextInt(maxTimeout));
    }

    public final void pauseWithJitter(int constTimeout, int randomTimeout) throws InterruptedException {
        checkPositive(constTimeout, "ConstTimeout");
        checkPositive(randomTimeout, "RandomTimeout");
        // For example, pauseWithJitter(1000, 200) waits 1000 to 1199 ms, because nextInt(200)
        // returns 0 to 199.
        awaitWakeup(constTimeout + random.nextInt(randomTimeout));
    }

    /**
     * If wakeUp came while no pause was running, the pending flag is consumed and this returns at
     * once. Otherwise it waits until the timeout ends or wakeUp notifies, and wait releases the
     * lock so wakeUp can enter meanwhile.
     */
    private void awaitWakeup(int timeout) throws InterruptedException {
        synchronized (lock) {
            if (!wakeupFlag) {
                lock.wait(timeout);
            } else {
                wakeupFlag = false;
            }
        }
    }

    /**
     * Sets the flag as well as notifying, so a wakeUp that comes just before a pause is not lost.
     */
    public final void wakeUp() {
        synchronized (lock) {
            wakeupFlag = true;
            lock.notifyAll();
        }
    }

    private static void checkPositive(int timeout, String name){
        if (timeout <= 0){
            throw new IllegalArgumentException(name + " must be positive");
        }
    }

    public final void notifyProblem(String msg) {
        // A null or empty message is sent as "Unknown".
        String m = (msg == null || msg.isEmpty()) ? "Unknown" : msg;
        logger.error("Notify problem: {}", m);
        for (DeviceProblemListener listener : problemListeners) {
            listener.onProblem(deviceId, m);
        }
    }

    public final void notifyProblemOnce(String msg) {
        String m = (msg == null || msg.isEmpty()) ? "Unknown" : msg;
        // Repeats are detected by the message's hashCode, so the same text reaches the listeners
        // only on its first call.
        if (!reportedProblemHashes.contains(m.hashCode())) {
            reportedProblemHashes.add(m.hashCode());
            logger.error("Notify problem once: {}", m);
            for (DeviceProblemListener listener : problemListeners) {
                listener.onProblem(deviceId, m);
            }
        }
    }

    /**
     * Not final, so a subclass may apply a different test; by default it equals isOk.
     */
    public boolean isOperable() {
        return isOk();
    }

	/******************************************************************************************************************
     *  Обновление датчиков
     ****************************************************************************************************************/
    private void updateSensor(int sensorType, int sensorId, int value) {
        // Updates every sensor that matches both type and id, and does nothing when the subclass
        // supplies no sensor list.
        if (getSensors() == null) return;
        for (Sensor sensor : getSensors()) {
            if (sensor.getSensorType() == sensorType && sensor.getId() == sensorId) {
                sensor.update(value);
            }
        }
    }

	/******************************************************************************************************************
     *  Обновление ПО устройства
     ****************************************************************************************************************/
    @Override
    public FirmwareUpdater getFirmwareUpdater() {
        // Returns null unless a subclass provides an updater.
        return null;
    }

	/******************************************************************************************************************
     *  Возврат списка датчиков актуальной реализации
     ****************************************************************************************************************/
    public ArrayList<Sensor> getSensors() {
        // Returns null unless a subclass overrides it; callers such as updateSensor check for
        // null.
        return null;
    }

    @Override
    public List getSensorList() {
        // Raw List returning exactly what getSensors gives, so it can be null.
        return getSensors();
    }
}
