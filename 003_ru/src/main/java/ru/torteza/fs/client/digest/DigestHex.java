/*
 * Computes the uppercase hexadecimal SHA-256 digest of a string's UTF-8 bytes. The public entry
 * calls a private digest step, which passes the raw bytes to a hex encoder.
 */
package ru.torteza.fs.client.digest;

import java.security.MessageDigest;

/** HASH logic. */
public final class DigestHex {

  private DigestHex() {

    super();
  }

  public static String sha256(final String s) {

    return DigestHex.digest(s, "SHA-256");
  }

  private static String digest(final String s, final String alg) {

    try {
      final MessageDigest digest = MessageDigest.getInstance(alg);
      digest.update(s.getBytes("utf-8"));
      return DigestHex.toHex(digest.digest());
    } catch (final Exception e) {
      // Any exception, including the one a null input causes, is swallowed here, so callers
      // receive null instead.
      return null;
    }
  }

  private static String toHex(final byte[] raw) {

    if (raw == null) {
      return null;
    }

    final StringBuilder hash = new StringBuilder(2 * raw.length);

    for (final byte b : raw) {
      // Each byte becomes exactly two uppercase hex digits, so the 32 SHA-256 bytes give 64
      // characters; a negative byte such as -1 prints as FF.
      hash.append(String.format("%02X", b));
    }
    return hash.toString();
  }
}
