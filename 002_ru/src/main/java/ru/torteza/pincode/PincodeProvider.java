package ru.torteza.pincode;

/**
 * Implementations block until entry ends. A cancelled entry throws PinEntryBypassedException, and
 * a pad failure throws PinpadMalfunctionException.
 */
public interface PincodeProvider {

    /**
     * Вернёт длину PIN при котором возможно завершение ввода
     *
     * @return - число >0, содержит длинну PIN кода
     */
    int getCompleteLength();

    /**
     * Запросит у пользователя PIN код
     *
     * @param pan - аккаунт
     * @return - data запрошенного PIN
     */
    byte[] getPinBlock(String pan) throws PinpadMalfunctionException, PinEntryBypassedException;

    /**
     * Запросит у пользователя PIN код
     *
     * @param pinTryCounter - количество попыток для ввода
     * @return - data запрошенного PIN
     */
    int getPlainTextPin(Integer pinTryCounter) throws PinpadMalfunctionException, PinEntryBypassedException;
}
