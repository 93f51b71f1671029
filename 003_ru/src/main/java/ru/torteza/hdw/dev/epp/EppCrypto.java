package ru.torteza.hdw.dev.epp;

/**
 * Crypto context of a device; every operation except isCryptoReady reports failure as
 * CryptoException.
 */
public interface EppCrypto extends EppResource {

    /**
     * Расчёт MAC
     *
     * @param macMode режим расчёта
     * @param data данные для расчёта
     * @return mac
     */
    byte[] calculateMac(MacMode macMode, byte[] data) throws CryptoException;

    /**
     * Шифрование блока
     *
     * @param block блок данные
     * @return зашифрованный блок
     */
    byte[] encryptBlock(byte[] block) throws CryptoException;

    /**
     * Получение PIN блока
     *
     * @return pinblock
     */
    byte[] getPinBlock() throws CryptoException;

    /**
     * Получение значения MAC
     *
     * @return mac
     */
    byte[] getMacValue() throws CryptoException;

    /**
     * Очистка, сброс всей инкапсулированной крипто-логики
     */
    void resetCrypto() throws CryptoException;

    /**
     * Declares no exception, unlike the other methods here.
     */
    boolean isCryptoReady();

    boolean isMacModeSupport(MacMode mode);

    /**
     * MAC of the first length bytes of data in the given mode.
     */
    byte[] mac(MacMode mode, byte[] data, int length) throws CryptoException;

    /**
     * MAC of the first length bytes of data in the device's own mode.
     */
    byte[] mac(byte[] data, int length) throws CryptoException;

    byte[] encrypt(EncryptMode mode, byte[] data) throws CryptoException;

    byte[] decrypt(EncryptMode mode, byte[] data) throws CryptoException;

    /**
     * Loads a work key given as a cryptogram under its master key.
     */
    void loadWorkKey(KeyTag keyTag, byte[] keyCryptogram) throws CryptoException;
}
