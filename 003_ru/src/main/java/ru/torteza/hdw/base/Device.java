/*
 * Common contract of a hardware device: its id, current state and info, listener registration for
 * state, info and problem events, plus access to its firmware updater and sensors. BaseDevice
 * implements it.
 */
package ru.torteza.hdw.base;

import java.util.List;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.dev.sensor.Sensor;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;

public interface Device {
    /* Слушатели и устройство */
    DeviceState getState();
    boolean isOk();

    void addStateListener(DeviceStateListener listener);
    void removeStateListener(DeviceStateListener listener);

    DeviceInfo getInfo();
    void addInfoListener(DeviceInfoListener listener);
    void removeInfoListener(DeviceInfoListener listener);

    void addProblemListener(DeviceProblemListener listener);
    void removeProblemListener(DeviceProblemListener listener);

    /* Обновление ПО и датчики устройства */
    FirmwareUpdater getFirmwareUpdater();
    /**
     * BaseDevice may return null here when a device has no sensors.
     */
    List<Sensor> getSensorList();

    DeviceId getDeviceId();
}
