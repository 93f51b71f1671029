/*
 * Variant of DESCryptoProvider that keeps the inherited key storage, KCV and MAC logic but
 * encrypts and decrypts in triple-DES CBC mode with a zero IV. Both operations require a 16-byte
 * working key and throw IllegalStateException for any other length, including 8 or 24 bytes.
 */
package ru.torteza.crypto;

import ru.torteza.hdw.dev.epp.CryptoUtils;
import ru.torteza.utils.PropertiesStorage;

public class DESEdeCbcCryptoProvider extends DESCryptoProvider {
    public DESEdeCbcCryptoProvider(PropertiesStorage storage, String masterName, String workName) {
        super(storage, masterName, workName);
    }


    @Override
    public byte[] encrypt(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] work;
        if ((work = getWorkKey()) == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        if (work.length == 16) {
            // The padded input must be a multiple of 8 bytes, which encryptEdeCBC checks; because
            // the IV is always zero, equal plaintexts give equal ciphertexts.
            return DesHelper.encryptEdeCBC(CryptoUtils.zeroPadding(data, 8), work);
        }else {
            throw new IllegalStateException("Work key '" + workName + "' length != 16 bytes");
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] work;
        if ((work = getWorkKey()) == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        if (work.length == 16) {
            return DesHelper.decryptEdeCBC(CryptoUtils.zeroPadding(data, 8), work);
        } else {
            throw new IllegalStateException("Work key '" + workName + "' length != 16 bytes");
        }
    }
}
