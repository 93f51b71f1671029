/*
 * Opens files stored as Base64 text of password-encrypted data. The whole file is read into memory
 * and Base64-decoded, then wrapped in a DecryptingInputStream with a fixed algorithm name and the
 * password. The scenario parser then gunzips the returned stream.
 */
package ru.torteza.parser.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.xml.bind.DatatypeConverter;

public final class EncryptedFiles {

  /**
   * The algorithm name passed to DecryptingInputStream for every file.
   */
  private static final String algorithm = "PBEWITHMD5AND256BITAES-CBC-OPENSSL";

  private EncryptedFiles() {}

  /**
   * Reads a Base64-encoded encrypted file and returns a stream over its decrypted content.
   */
  public static InputStream openDecrypted(File file, String password) throws IOException {
    // A null or empty password fails with IOException before the file is opened.
    if (password != null && ! password.isEmpty()) {
      byte[] base64Data;

      try (RandomAccessFile f = new RandomAccessFile(file.getAbsolutePath(), "r")) {
        // The whole file is loaded into one array sized from the file length.
        base64Data = new byte[(int) f.length()];
        f.readFully(base64Data);
      }
      // The raw bytes become a String in the platform default charset and are then Base64-decoded
      // fully in memory.
      final byte[] decodedData = DatatypeConverter.parseBase64Binary(new String(base64Data));
      ByteArrayInputStream arrayStream = new ByteArrayInputStream(decodedData);

      return new DecryptingInputStream(arrayStream, algorithm, 1, password.toCharArray());
    } else {
      throw new IOException("Password is not set");
    }
  }
}
