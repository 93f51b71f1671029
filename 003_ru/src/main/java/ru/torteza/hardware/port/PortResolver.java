package ru.torteza.hardware.port;

/**
 * Implementations return null when the given location maps to no serial port.
 */
public interface PortResolver {

    /**
     * Возвращает путь к serial-порту по имени.
     * @param path местоположение
     * @return путь к serial-порту или null
     */
    String resolve(String path);

}
