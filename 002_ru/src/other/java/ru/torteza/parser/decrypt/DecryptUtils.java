/*
 * Turns a password-protected file into a readable stream: the whole file is read into memory as
 * Base64 text, decoded to bytes, and wrapped in an OpenSSL-style password-based decrypting stream.
 */
package ru.torteza.parser.decrypt;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.xml.bind.DatatypeConverter;

public final class DecryptUtils {

    private static final String ALGORITHM = "PBEWITHMD5AND256BITAES-CBC-OPENSSL";

    public static InputStream decrypt(File file, String password) throws IOException {
        // A null or empty password is rejected before the file is opened.
        if (password == null || password.isEmpty()) {
            throw new IOException("Password is not set");
        }
        RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "r");
        byte[] data;
        try {
            data = new byte[(int) raf.length()];
            raf.readFully(data);
        } finally {
            raf.close();
        }
        byte[] dec = DatatypeConverter.parseBase64Binary(new String(data));
        ByteArrayInputStream arrayStream = new ByteArrayInputStream(dec);
        // The stream is given the fixed algorithm name, an iteration count of 1 and the password
        // as a char array.
        return new OpenSSLPBEInputStream(arrayStream,
                ALGORITHM, 1, password.toCharArray());
    }
}
