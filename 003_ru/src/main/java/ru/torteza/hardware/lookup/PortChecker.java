package ru.torteza.hardware.lookup;

/**
 * Проверка, что на порте стоит устройство фабрики. Фабрики, которым проверка не нужна,
 * возвращают null из {@link DeviceFactory#createChecker}.
 */
public interface PortChecker {
}
