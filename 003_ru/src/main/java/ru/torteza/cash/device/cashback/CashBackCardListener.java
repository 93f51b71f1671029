package ru.torteza.cash.device.cashback;

/**
 * Интерфейс взаимодействия с устройствами активации Кэш-Бэк карты
 */
public interface CashBackCardListener {
    /**
     * Сообщает об открытии Кэш-Бэк карты
     */
    void onOpen();

    /**
     * Сообщает о закрытии Кэш-Бэк карты
     */
    void onClose();
}
