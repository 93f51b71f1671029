/*
 * Callback that receives a device id and a problem text.
 */
package ru.torteza.hdw.handling;

import ru.torteza.hdw.DeviceId;

/**
 * Слушатель проблем устройства
 */
public interface DeviceProblemListener {

    void onProblem(DeviceId deviceId, String problem);
}
