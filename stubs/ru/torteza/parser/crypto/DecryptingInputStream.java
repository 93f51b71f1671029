package ru.torteza.parser.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the product's stream that decrypts encrypted scenario and form files. The
 * decryption is not written here: opening an encrypted file fails with an IOException, which the
 * parsers report like any unreadable file. Plain scenario and form files are not affected.
 */
public class DecryptingInputStream extends FilterInputStream {

    public DecryptingInputStream(InputStream in, String algorithm, int iterations, char[] password) throws IOException {
        super(in);
        throw new IOException("Encrypted files (" + algorithm + ") cannot be read by this build");
    }
}
