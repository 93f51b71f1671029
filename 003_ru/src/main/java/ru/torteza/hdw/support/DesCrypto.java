package ru.torteza.hdw.support;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static DES helpers; the class cannot be instantiated. Most calls name the "BC" provider, which
 * must be registered with JCA, or getInstance throws NoSuchProviderException.
 */
public final class DesCrypto {

  private DesCrypto() {
  }

  /**
   * Реализация функции MAC для DES
   *
   * @param key  ключ
   * @param data Данные, для которых вычисляется MAC.
   * @return Контрольная сумма
   */
  private static byte[] macDesRange(byte[] key, byte[] data, int begin, int len) throws Exception {
    // Only len bytes starting at begin go into the MAC, so begin + len must stay within data.
    Mac mac = Mac.getInstance("DES", "BC");
    SecretKeySpec macKeySpec = new SecretKeySpec(key, "DES");
    mac.init(macKeySpec);
    mac.update(data, begin, len);
    return mac.doFinal();
  }

  private static byte[] macIso9797Range(byte[] key, byte[] data, int begin, int len) throws Exception {
    // No provider is named here, so the first registered provider that offers this algorithm is
    // used.
    Mac mac = Mac.getInstance("ISO9797Alg3Mac");
    SecretKeySpec macKeySpec = new SecretKeySpec(key, "DES");
    mac.init(macKeySpec);
    mac.update(data, begin, len);
    return mac.doFinal();
  }

  /**
   * Same as macIso9797Range, but over the whole array.
   */
  private static byte[] macIso9797(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("ISO9797Alg3Mac");
    SecretKeySpec macKeySpec = new SecretKeySpec(key, "DES");
    mac.init(macKeySpec);
    return mac.doFinal(data);
  }

  /**
   * Реализация функции 3DES шифрование.
   *
   * @param data Данные для шифрации.
   * @param key  ключ
   * @return Зашифрованные данные длиной, равной длине шифруемых данных.
   * @throws InvalidKeyException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   * @throws NoSuchPaddingException
   */
  private static byte[] encryptDesEde(byte[] data, byte[] key) throws InvalidKeyException,
      NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {

    // These checks run before any cipher lookup, so bad input fails with these exceptions rather
    // than a JCA one.
    if (data == null) {
      throw new NullPointerException("Data must be specify");
    }
    // NoPadding accepts only whole 8-byte blocks: 16 bytes pass, 12 bytes throw here.
    if (data.length % 8 != 0) {
      throw new IllegalArgumentException("Wrong data size");
    }

    if (key == null) {
      throw new NullPointerException("Key must be specify");
    }
    // This only checks for a multiple of 8; whether the cipher accepts the actual key length is
    // decided at init.
    if (key.length % 8 != 0) {
      throw new IllegalArgumentException("Wrong key size");
    }
    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
    SecretKeySpec ks = new SecretKeySpec(key, "DES");
    cipher.init(Cipher.ENCRYPT_MODE, ks);
    return cipher.update(data);
  }

  /**
   * Реализация функции 3DES расшифрование.
   *
   * @param data Данные для дешифрации.
   * @param key  ключ
   * @return Расшифрованные данные длиной, равной длине дешифруемых данных.
   * @throws Exception
   */
  private static byte[] decryptDesEde(byte[] data, byte[] key) throws Exception {
    // Same input rules as encryptDesEde.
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
    Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding", "BC");
    SecretKeySpec macKeySpec = new SecretKeySpec(key, "DES");
    cipher.init(Cipher.DECRYPT_MODE, macKeySpec);
    return cipher.update(data);
  }

  /**
   * Реализация функции DES в режиме CBC шифрование.
   *
   * @param data Данные для шифрации.
   * @param key  ключ
   * @return Зашифрованные данные длиной, равной длине шифруемых данных.
   * @throws Exception
   */
  private static byte[] encryptDesCbc(byte[] data, byte[] key) throws Exception {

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
    // Same block and key length rules as the DESede methods, but in CBC mode.
    Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding", "BC");
    SecretKeySpec ks = new SecretKeySpec(key, "DES");
    cipher.init(Cipher.ENCRYPT_MODE, ks, new IvParameterSpec(new byte[8]));
    return cipher.update(data);
  }
}
