/*
 * Variant of the properties-backed DES provider that encrypts and decrypts with triple DES in CBC
 * mode and accepts only a 16-byte working key. Key storage, KCVs, MACs and the open flag are
 * inherited unchanged from the parent, so only these two operations differ.
 */
package ru.torteza.crypto;

import ru.torteza.hdw.dev.epp.DesCrypto;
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
        byte[] result;
        byte[] work = getWorkKey();
        if (work == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        // Any other length, 8 bytes included, is rejected here, unlike the parent, which would
        // fall back to single DES or ECB.
        if (work.length == 16) {
            result = DesHelper.encryptEdeCBC(DesCrypto.padToBlock(data, 8), work);
        } else {
            throw new IllegalStateException("Work key '" + workName
                    + "' length != 16 bytes");
        }
        return result;
    }

    @Override
    public byte[] decrypt(byte[] data) throws Exception {
        if (!opened) {
            throw new IllegalStateException("provider not opened");
        }
        byte[] result;
        byte[] work = getWorkKey();
        if (work == null) {
            throw new NullPointerException("Work key '" + workName + "' is null");
        }
        if (work.length == 16) {
            // Unlike the parent's decrypt, the ciphertext here is also passed through padToBlock
            // first.
            result = DesHelper.decryptEdeCBC(DesCrypto.padToBlock(data, 8), work);
        } else {
            throw new IllegalStateException("Work key '" + workName
                    + "' length != 16 bytes");
        }
        return result;
    }
}
