package ru.torteza.hardware.device;

/**
 *
 * Интерфейс, принимающий информацию об устройстве
 *
 */
public interface DeviceInfoConsumer {
    /**
     * Receives a DeviceInfo pushed to this consumer about some device.
     */
    void accept(DeviceInfo deviceInfo);
}
