/*
 * Static DES helpers: two MAC variants over a byte range or a whole array, and block encryption in
 * triple-DES ECB or single-DES CBC. Each call builds a fresh Mac or Cipher, so nothing is shared
 * between calls. The cipher methods require input and key lengths that are multiples of 8 because
 * they run without padding. Several ask for the BC provider by name, which must be installed first
 * or NoSuchProviderException follows.
 */
package ru.torteza.hdw.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesHelper {

    public static byte[] createAnsi919Mac(byte[] key, byte[] data, int begin, int len) throws Exception {
        // The algorithm is looked up among all installed providers, unlike the BC-only lookups
        // below.
        Mac m = Mac.getInstance("ISO9797Alg3Mac");
        m.init(new SecretKeySpec(key, "DES"));
        m.update(data, begin, len);
        return m.doFinal();
    }

    public static byte[] createAnsi99Mac(byte[] key, byte[] data, int begin, int len) throws Exception {
        // Uses the BC provider's DES Mac, keyed with the same DES key spec.
        Mac m = Mac.getInstance("DES", "BC");
        m.init(new SecretKeySpec(key, "DES"));
        m.update(data, begin, len);
        return m.doFinal();
    }

    /**
     * Whole-array form of the range overload above, finished with a single doFinal call.
     */
    public static byte[] createAnsi919Mac(byte[] key, byte[] data) throws Exception {
        Mac m = Mac.getInstance("ISO9797Alg3Mac");
        m.init(new SecretKeySpec(key, "DES"));
        return m.doFinal(data);
    }

    public static byte[] encryptEcb(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException {

        if (data == null)
            throw new NullPointerException("Data must be specify");
        // NoPadding needs whole 8-byte blocks. For example, 12 bytes fail here while 16 pass.
        if (data.length % 8 != 0)
            throw new IllegalArgumentException("Wrong data size");
        if (key == null)
            throw new NullPointerException("Key must be specify");
        if (key.length % 8 != 0)
            throw new IllegalArgumentException("Wrong key size");
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.update(data);
    }

    /**
     * Applies the same checks and cipher as encryptEcb, in decrypt mode.
     */
    public static byte[] decryptEcb(byte[] data, byte[] key) throws Exception {
        if (data == null)
            throw new NullPointerException("Data must be specify");
        if (data.length % 8 != 0)
            throw new IllegalArgumentException("Wrong data size");
        if (key == null)
            throw new NullPointerException("Key must be specify");
        if (key.length % 8 != 0)
            throw new IllegalArgumentException("Wrong key size");
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.update(data);
    }

    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        if (data == null)
            throw new NullPointerException("Data must be specify");
        if (data.length % 8 != 0)
            throw new IllegalArgumentException("Wrong data size");
        if (key == null)
            throw new NullPointerException("Key must be specify");
        if (key.length % 8 != 0)
            throw new IllegalArgumentException("Wrong key size");
        Cipher c = Cipher.getInstance("DES/CBC/NoPadding","BC");
        // The IV is eight zero bytes, so equal input and key always give equal output.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }
}
