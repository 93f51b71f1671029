/*
 * Groups three providers, one each for PIN, MAC and encryption, so callers such as
 * KeysUpdateHelper can fetch each by role. The references are stored exactly as given, with no
 * null checks, and the fields are protected so subclasses can reach them.
 */
package ru.torteza.crypto;

/**
 * Круг крипторгафических систем шифрования
 */
public class CryptoProvidersRing {

    /**
     * Typed as plain CryptoProvider, so through the ring the PIN side offers only session and
     * key-management calls, not encrypt or mac.
     */
    protected CryptoProvider pinCryptoProvider;
    protected MacCryptoProvider macCryptoProvider;
    protected EncryptCryptoProvider encryptCryptoProvider;

    public CryptoProvidersRing(CryptoProvider pinCryptoProvider, MacCryptoProvider macCryptoProvider,  EncryptCryptoProvider encryptCryptoProvider) {
        this.pinCryptoProvider = pinCryptoProvider;
        this.macCryptoProvider = macCryptoProvider;
        this.encryptCryptoProvider = encryptCryptoProvider;
    }

    public CryptoProvider getPinCryptoProvider() {
        return pinCryptoProvider;
    }
    public EncryptCryptoProvider getEncryptCryptoProvider() {
        return encryptCryptoProvider;
    }
    public MacCryptoProvider getMacCryptoProvider() {
        return macCryptoProvider;
    }
}
