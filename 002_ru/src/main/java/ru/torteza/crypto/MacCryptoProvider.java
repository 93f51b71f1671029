package ru.torteza.crypto;

public interface MacCryptoProvider extends CryptoProvider {
    /**
     * Расчитать MAC
     * @param data исходные данные
     * @return mac в виде массива
     */
    public byte[] mac(byte[] data) throws Exception;
    
    
    /**
     * Расчитать MAC в указанном режиме
     * @param mode режим расчёта MAC
     * @param data исходные данные
     * @return mac в виде массива
     */
    public byte[] mac(MacMode mode,byte[] data) throws Exception;
}
