/*
 * Static DES and triple-DES helpers built on the JCA and BouncyCastle: three MAC variants, plus
 * ECB and CBC encryption and decryption without padding. Each cipher method first checks that data
 * and key are non-null and a multiple of 8 bytes, so callers must pad their input beforehand.
 * DESCryptoProvider picks a method by key length: 8-byte keys go to the single-DES routines and
 * longer keys to the DESede ones. Most calls ask for the "BC" provider by name, which must already
 * be registered with the JCA or getInstance throws.
 */
package ru.torteza.crypto;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.DESedeParameters;

public class DesHelper {

    /**
     * Offset variant of the ISO 9797-1 Algorithm 3 MAC: only data[begin, begin+len) enters the
     * MAC, and the raw key bytes are wrapped in a "DES" SecretKeySpec.
     */
    public static byte[] createAnsi919Mac(byte[] key, byte[] data, int begin, int len) throws Exception {
        javax.crypto.Mac m;
        m = javax.crypto.Mac.getInstance("ISO9797Alg3Mac");
        
        m.init(new SecretKeySpec(key,"DES"));
        m.update(data,begin,len);
        return m.doFinal();
    }

    /**
     * CBC-MAC with single DES from the BC provider over data[begin, begin+len); DESCryptoProvider
     * uses it for work keys that are not 16 bytes long and for ANSI_X9_9 mode.
     */
    public static byte[] createAnsi99Mac(byte[] key, byte[] data, int begin, int len) throws Exception {
        Mac m = Mac.getInstance("DES","BC");
        m.init(new SecretKeySpec(key,"DES"));
        m.update(data,begin,len);        
        return m.doFinal();
    }

    /**
     * Расчитать MAC для повзоленного массива данных.
     *
     * Используется ISO9797-1 Algorithm 3 ( ANSI 9.19 ). Можно использовать для исходных данных с любым выравниванием
     *
     * @param key ключ MAC-a
     * @param data исходные данные по которым необходимо рассчитать MAC
     * @return MAC в виде массива
     */
    public static byte[] createAnsi919Mac(byte[] key, byte[] data) throws Exception {
        javax.crypto.Mac m = javax.crypto.Mac.getInstance("ISO9797Alg3Mac");
        m.init(new SecretKeySpec(key,"DES"));
        return m.doFinal(data);
    }

    /**
     * Расчитать CBC-MAC (ISO9797-1 Algorithm 1) на TripleDES для указанных данных.
     *
     * @param key ключ MAC-a
     * @param data исходные данные
     * @return MAC в 8-байтовом массиве
     */
    public static byte[] createAnsi919MacAlg1(byte[] key, byte[] data) throws Exception {
        // A MAC size of 64 bits makes doFinal fill exactly this 8-byte array; DESedeParameters
        // accepts only 16- or 24-byte keys and throws on any other length.
        byte[] mac = new byte[8];
        CBCBlockCipherMac macCipher = new CBCBlockCipherMac(new DESedeEngine(), 64);
        DESedeParameters keyParameters = new DESedeParameters(key);

        DESedeEngine engine = new DESedeEngine();
        engine.init(true, keyParameters);

        macCipher.init(keyParameters);
        macCipher.update(data, 0, data.length);
        macCipher.doFinal(mac,0);
        return mac;
    }

    /**
     * Triple-DES ECB encryption with no padding; the checks reject bad input before any Cipher is
     * built, so a 12-byte block fails with "Wrong data size" because 12 % 8 = 4.
     */
    public static byte[] encryptEdeEcb(byte[] data, byte[] key) throws Exception {
        if (data == null) {
            throw new NullPointerException("Data must be specify");
        }
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong data size");
        }
        if (key == null) {
            throw new NullPointerException("Key must be specify");
        }
        if (key.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong key size");
        }
        Cipher c;
        c = Cipher.getInstance("DESede/ECB/NoPadding","BC");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,"DES"));
        return c.update(data);
    }

    /**
     * Single-DES counterpart of encryptEdeEcb; DESCryptoProvider calls it only when the key is
     * exactly 8 bytes.
     */
    public static byte[] encryptEcb(byte[] data, byte[] key) throws Exception {
        if (data == null) {
            throw new NullPointerException("Data must be specify");
        }
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong data size");
        }
        if (key == null) {
            throw new NullPointerException("Key must be specify");
        }
        if (key.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong key size");
        }
        Cipher c;
        c = Cipher.getInstance("DES/ECB/NoPadding","BC");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,"DES"));
        return c.update(data);
    }

    /**
     * Reverses encryptEdeEcb; DESCryptoProvider.setWorkingKey uses it to unwrap a working-key
     * cryptogram under the master key.
     */
    public static byte[] decryptEdeEcb(byte[] data, byte[] key) throws Exception {
        if (data == null) {
            throw new NullPointerException("Data must be specify");
        }
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong data size");
        }
        if (key == null) {
            throw new NullPointerException("Key must be specify");
        }
        if (key.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong key size");
        }
        Cipher c;
        c = Cipher.getInstance("DESede/ECB/NoPadding","BC");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key,"DES"));
        return c.update(data);
    }

    /**
     * Single-DES ECB decryption, used by DESCryptoProvider.decrypt for 8-byte work keys.
     */
    public static byte[] decryptEcb(byte[] data, byte[] key) throws Exception {
        if (data == null) {
            throw new NullPointerException("Data must be specify");
        }
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong data size");
        }
        if (key == null) {
            throw new NullPointerException("Key must be specify");
        }
        if (key.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong key size");
        }
        Cipher c;
        c = Cipher.getInstance("DES/ECB/NoPadding","BC");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key,"DES"));
        return c.update(data);
    }

    /**
     * Triple-DES CBC with an all-zero IV: equal inputs under one key always give equal output, and
     * the first block equals the DESede ECB result because P1 XOR 0 = P1.
     */
    public static byte[] encryptEdeCBC(byte[] data, byte[] key) throws Exception {
        if (data == null) {
            throw new NullPointerException("Data must be specify");
        }
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong data size");
        }
        if (key == null) {
            throw new NullPointerException("Key must be specify");
        }
        if (key.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong key size");
        }
        Cipher c;
        c = Cipher.getInstance("DESede/CBC/NoPadding ", "BC");
        IvParameterSpec iv = new IvParameterSpec(new byte[]{0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0});
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,"DESede"),iv);
        return c.update(data);
    }

    /**
     * Inverse of encryptEdeCBC; it needs the same all-zero IV, since CBC decryption XORs the first
     * decrypted block with the IV.
     */
    public static byte[] decryptEdeCBC(byte[] data, byte[] key) throws Exception {
        if (data == null) {
            throw new NullPointerException("Data must be specify");
        }
        if (data.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong data size");
        }
        if (key == null) {
            throw new NullPointerException("Key must be specify");
        }
        if (key.length % 8 != 0) {
            throw new IllegalArgumentException("Wrong key size");
        }
        Cipher c;
        c = Cipher.getInstance("DESede/CBC/NoPadding","BC");
        IvParameterSpec iv = new IvParameterSpec(new byte[]{0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x0});
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key,"DESede"), iv);
        return c.update(data);
    }
}
