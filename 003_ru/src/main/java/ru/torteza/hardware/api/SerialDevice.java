package ru.torteza.hardware.api;

import ru.torteza.io.serial.SerialParams;

/**
 * Устройство с последовательным интерфейсом
 */
public interface SerialDevice extends Device {
    /**
     * Выдает допустимые параметры последовательного порта
     *
     * @return допустимые параметры последовательного порта
     */
    public SerialParams[] getSerialParams();
}
