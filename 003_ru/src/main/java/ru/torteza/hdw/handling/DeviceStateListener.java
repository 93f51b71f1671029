package ru.torteza.hdw.handling;

/**
 * Слушатель изменения состояния устройства
 */
public interface DeviceStateListener {

    void onState(DeviceState state);
}
