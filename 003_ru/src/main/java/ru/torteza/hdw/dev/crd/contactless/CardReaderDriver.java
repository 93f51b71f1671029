package ru.torteza.hdw.dev.crd.contactless;

import ru.torteza.hdw.base.Device;
import ru.torteza.hdw.dev.crd.CardReaderException;

/**
 * Setting a listener switches the device on, and disable switches it off. In
 * AbstractContactlessReader these calls, and release, throw once the driver has been released.
 */
public interface CardReaderDriver extends Device {
    /**
     * Назначает слушателя событий
     *
     * @param l - слушатель событий, либо null, если прослушивать события больше не нужно
     */
    void setCardStateListener(CardStateListener l);

    /**
     * Отключает устройство.
     */
    void disable();

    /**
     * Проверяет, включено ли устройство. Вне зависимости от {@linkplain #setCardStateListener(CardStateListener)}.
     *
     * @return true - если устройство еще работает
     * @see #disable()
     */
    boolean isEnabled();

    /**
     * Освобождает устройство.
     */
    void release();

    /**
     * Возвращает возможности драйвера
     *
     * @return структура возможностей
     */
    DriverCapabilities getDescription();

    /**
     * Поиск подходящих карт и возврат описания инициализации
     * @return первой карты
     */
    ActivationInfo getActivationInfo() throws CardReaderException;
}
