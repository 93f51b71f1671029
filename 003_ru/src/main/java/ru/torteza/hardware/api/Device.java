package ru.torteza.hardware.api;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceType;

/**
 * Интерфейс устройства
 */
public interface Device {
    /**
     * Открывает подключение и получает соответствующие ему характеристики
     *
     * @throws java.io.IOException в случае отсутствия устройства либо иной ошибки, когда подключение не может быть открыто
     */
    void open() throws IOException;

    /**
     * Закрывает подключение
     */
    void close();

    /**
     * Возвращает указанный тип устройства
     *
     * @return указанный тип устройства
     */
    DeviceType getType();

    /**
     * Позволяет определить тип устройства
     *
     * @param deep признак глубокого определения
     * @return определенный тип устройства
     * @throws NoSuchDeviceException если устройство не определено
     */
    DeviceType detectType(boolean deep) throws NoSuchDeviceException;
}
