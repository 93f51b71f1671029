package ru.torteza.hdw.handling;

/**
 * Слушатель изменения информации об устройстве
 */
public interface DeviceInfoListener {

    void onDeviceInfo(DeviceInfo info);
}
