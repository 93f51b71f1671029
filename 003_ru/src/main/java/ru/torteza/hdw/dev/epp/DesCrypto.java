/*
 * Static DES helpers built on JCA with the BouncyCastle provider ("BC"): MAC calculation, raw
 * block encryption and decryption, zero padding to 8-byte boundaries and truncation. computeMac
 * forwards to computeMacRange. Every provider or key failure is rethrown as CryptoException, so
 * callers handle one checked type.
 */
package ru.torteza.hdw.dev.epp;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesCrypto {

    /**
     * Расчёт MAC.
     *
     * @param macMode режим расчёта
     * @param data данные
     * @return mac
     */
    private static byte[] computeMac(MacMode macMode, byte[] key,
                                     byte[] data) throws CryptoException {
        // A null data array fails here with NullPointerException, before any CryptoException
        // wrapping.
        return computeMacRange(macMode, key, data, 0, data.length - 1);
    }

    private static byte[] computeMacRange(MacMode macMode, byte[] key,
                                          byte[] data, int srcPos, int dataLength) throws CryptoException {
        try {
            Mac mac;
            // X9_19 selects BouncyCastle's ISO9797Alg3Mac, the retail MAC; any other mode falls
            // through to the plain DES MAC below.
            if (macMode == MacMode.X9_19) {
                mac = Mac.getInstance("ISO9797Alg3Mac", "BC");
                mac.init(new SecretKeySpec(key, "DES"));
                mac.update(data, 0, dataLength);
                return mac.doFinal();
            }
            mac = Mac.getInstance("DES", "BC");
            mac.init(new SecretKeySpec(key, "DES"));
            mac.update(data, 0, dataLength);
            return mac.doFinal();
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    private static byte[] encryptDes(EncryptMode mode, byte[] key, byte[] data) throws CryptoException {
        try {
            // ECB uses the DESede cipher with no IV; any other mode uses single DES in CBC with an
            // IV of eight zero bytes.
            if (mode == EncryptMode.Ecb) {
                Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
                // With NoPadding, update returns only the whole 8-byte blocks and doFinal is never
                // called, so data should be a multiple of 8 bytes (see padToBlock); input under 8
                // bytes yields null.
                return cipher.update(data);
            }
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
            return cipher.update(data);
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Same mode-to-cipher mapping and IV as encryptDes, so data encrypted there decrypts here with
     * the same key and mode.
     */
    private static byte[] decryptDes(EncryptMode mode, byte[] key, byte[] data) throws CryptoException {
        try {
            if (mode == EncryptMode.Ecb) {
                Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
                return cipher.update(data);
            }
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
            return cipher.update(data);
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Дополнение данных нулями до границы 8-байтового блока.
     *
     * @param data данные
     * @return дополненные данные
     */
    @SuppressWarnings("unused")
    public static byte[] padToBlock(byte[] data, int blockSize) {
        if (data == null) {
            throw new NullPointerException("Data is not set");
        }
        // Pads with zero bytes to the next multiple of 8, e.g. 13 bytes become 16 (13 + 8 - 5),
        // and blockSize is not read. Aligned input, including an empty array, comes back as the
        // same array, not a copy.
        if (data.length % 8 != 0) {
            byte[] pd = new byte[data.length + (8 - data.length % 8)];
            System.arraycopy(data, 0, pd, 0, data.length);
            return pd;
        }
        return data;
    }

    /**
     * Усечение данных до указанного размера.
     *
     * @param data исходные данные
     * @param size размер
     * @return первые size байт данных
     */
    @SuppressWarnings("unused")
    private static byte[] truncateToBlock(byte[] data, int size) {
        if (data == null) {
            throw new NullPointerException("Data is not set");
        }
        // size must lie in 1..data.length. For example, 16 bytes with size 8 return the first 8
        // bytes, and a size equal to the length returns the input array itself.
        if (size <= 0 || size > data.length) {
            throw new IllegalArgumentException("Block size must be positive");
        }
        if (data.length > size) {
            byte[] pd = new byte[size];
            System.arraycopy(data, 0, pd, 0, size);
            return pd;
        }
        return data;
    }
}
