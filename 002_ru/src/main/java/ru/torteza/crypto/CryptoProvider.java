package ru.torteza.crypto;

import java.io.IOException;

/**
 * Криптографическая система шифрования
 */
public interface CryptoProvider {
    /**
     * Открыть сессию для работы с защищённой памятью
     */
    public void open() throws Exception;
    /**
     * Закрыть сессию для работы с защищённой памятью
     */
    public void close() throws Exception;

    /**
     * Установить мастерКлюч
     * @param key payload мастерключа
     */
    public void setMasterKey(byte[] key) throws IOException;
    /**
     * Собрать мастер ключ из двух частей
     * @param key1 часть мастерключа
     * @param key2 часть мастерключа
     */
    public void setMasterKey(byte[] key1, byte[] key2) throws IOException;

    /**
     * Установить рабочий ключ и сохранить его в настройках
     *
     * @param keyCryptogram в виде массива
     */
    public void setWorkingKey(byte[] keyCryptogram) throws IOException, Exception;

    /**
     * Расчитывает контрольную сумму рабочего ключа
     *
     * @return контрольная сумма ключа
     */
    public byte[] getKeyKCV() throws IOException, Exception;

    /**
     * Проверка наличия мастерключа. Используется для проверки работоспособности криптографической системы
     */
    public byte[] getMasterKeyKCV() throws IOException, Exception;
}
