package ru.torteza.hdw.dev.epp.init;

/**
 * Настройки устройства, которые предоставляет инициализатор пин-пада.
 */
public interface InitOptions {
}
