package ru.torteza.pincode;

/**
 * Осуществляет ввод PIN-кода.
 * Обеспечивает чтение кода пользователя и его кодирование
 */
public interface PinPad {

    /**
     * Текущий статус устройства.
     * @return статус
     */
    int getStatus();

    /**
     * Получение пинблока
     * 
     * @param pan Юзается для кодирования
     * 
     * @return пинблок
     * @throws PinpadMalfunctionException ошибка устройства
     * @throws PinEntryBypassedException ввод PIN-кода отменен
     */
    byte[] getPinBlock(String pan) throws PinpadMalfunctionException, PinEntryBypassedException;

    /**
     * Получение кода пользователя в открытом виде
     * 
     * @param pinTryCounter Оставшиеся попытки
     * @return код пользователя.
     * @throws PinpadMalfunctionException ошибка устройства
     * @throws PinEntryBypassedException ввод PIN-кода отменен
     */
    int getPlainPin(Integer pinTryCounter)  throws PinpadMalfunctionException, PinEntryBypassedException ;

}
