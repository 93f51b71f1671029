/*
 * Wraps Bouncy Castle ("BC" provider) DES-family primitives: two MAC variants, ECB or zero-IV CBC
 * encryption and decryption without padding, and byte helpers that zero-pad data to a block
 * boundary or cut it to a prefix. Every crypto method turns any failure, such as a missing
 * provider or a bad key length, into CryptoException.
 */
package ru.torteza.hdw.dev.epp;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

  public static byte[] mac(MacMode mode, byte[] key, byte[] data, int begin, int len) throws CryptoException {
    try {
      // X9_19 selects the provider's ISO 9797-1 algorithm 3 MAC (the retail MAC); every other mode
      // falls through to the plain DES MAC below.
      if (mode == MacMode.X9_19) {
        Mac mac = Mac.getInstance("ISO9797Alg3Mac", "BC");
        mac.init(new SecretKeySpec(key, "DES"));
        mac.update(data, begin, len);
        return mac.doFinal();
      }

      Mac m = Mac.getInstance("DES", "BC");
      m.init(new SecretKeySpec(key, "DES"));
      m.update(data, begin, len);

      return m.doFinal();

    } catch (Exception ex) {
      throw new CryptoException(ex);
    }
  }

  public static byte[] mac(MacMode mode, byte[] key, byte[] data) throws CryptoException {
    // Convenience overload that MACs the whole array; a null data throws NullPointerException
    // here, before any try block can wrap it.
    return mac(mode, key, data, 0, data.length);
  }

  public static byte[] encrypt(EncryptMode mode, byte[] key, byte[] data) throws CryptoException {
    try {
      if (mode == EncryptMode.Ecb) {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return cipher.update(data);
      }

      Cipher c = Cipher.getInstance("DES/CBC/NoPadding", "BC");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
      return c.update(data);
    } catch (Exception ex) {
      throw new CryptoException(ex);
    }
  }

  public static byte[] decrypt(EncryptMode mode, byte[] key, byte[] data) throws CryptoException {
    try {
      if (mode == EncryptMode.Ecb) {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        return cipher.update(data);
      }
      Cipher c = Cipher.getInstance("DES/CBC/NoPadding", "BC");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
      return c.update(data);
    } catch (Exception ex) {
      throw new CryptoException(ex);
    }
  }

  public static byte[] zeroPadding(byte[] data, int blockSize) {
    if (data == null) {
      throw new NullPointerException("Data is not set");
    }
    if (blockSize <= 0) {
      throw new IllegalArgumentException("Block size must be positive");
    }
    // Example: length 10 with block 8 gives 10 + 8 - 2 = 16 bytes, the tail left as zeros by array
    // creation; an already aligned or empty array is returned as the same instance, not a copy.
    if (data.length % blockSize != 0) {
      byte[] pd = new byte[data.length + blockSize - data.length % blockSize];
      System.arraycopy(data, 0, pd, 0, data.length);
      return pd;
    } else {
      return data;
    }
  }

  public static byte[] getFirstOf(byte[] data, int size) {
    if (data == null) {
      throw new NullPointerException("Data is not set");
    }
    // size must lie in 1..data.length, and when it equals the length the input array itself is
    // returned. Example: 16 bytes with size 8 copies bytes 0..7.
    if (size <= 0 || size > data.length) {
      throw new IllegalArgumentException("Block size must be positive");
    }
    if (data.length > size) {
      byte[] pd = new byte[size];
      System.arraycopy(data, 0, pd, 0, size);
      return pd;
    } else {
      return data;
    }
  }

}
