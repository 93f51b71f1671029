package ru.torteza.crypto;

/**
 * Организует безопасное шифрование среди провайдеров,
 */
public interface EncryptCryptoProvider extends CryptoProvider {
    /**
     * Зашифровать данные
     *
     * @param data исходные данные
     * @return зашифрованный массив
     */
    public byte[] encrypt(byte[] data) throws Exception;

    /**
     * Расшифровать данные
     * @param data зашифрованные данные
     */
    public byte[] decrypt(byte[] data) throws Exception ;
}
