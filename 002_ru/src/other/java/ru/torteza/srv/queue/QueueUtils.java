package ru.torteza.srv.queue;

import java.io.Serializable;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignedObject;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;

/*
 * Подписывание и проверка подписи пакета с данными.
 * Ключи берутся из переданного хранилища ключей.
 */
public class QueueUtils {
    private static final String ALG = "DSA";

    /**
     * Signs the object with the private key stored under alias "torteza". SignedObject
     * serializes the object here, so later changes to it are not covered. On any failure it logs
     * at info level and returns null, so callers must check the result.
     */
    public static SignedObject signQueue(Serializable queue, java.security.KeyStore keystore,
            Logger log) {
        try {
            Signature signature = Signature.getInstance(ALG);
            KeyPair keyPair = getKeyPair(keystore, "torteza", "<keystore-password>");
            PrivateKey privateKey = keyPair.getPrivate();

            return new SignedObject(queue, privateKey, signature);
        } catch (Exception ex) {
            log.info("Queue signed error. Reason: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Verifies with the public key from the certificate under the same alias. Any exception, such
     * as a missing entry, gives false instead of propagating.
     */
    public static boolean verifyQueue(SignedObject queue, java.security.KeyStore keystore,
            Logger log) {
        try {
            Signature sig = Signature.getInstance(ALG);
            KeyPair keyPair = getKeyPair(keystore, "torteza", "<keystore-password>");
            PublicKey publicKey = keyPair.getPublic();

            return queue.verify(publicKey, sig);
        } catch (Exception ex) {
            log.info("Queue verify error. Reason: " + ex.getMessage());
            return false;
        }
    }

    /**
     * The private key comes from the key entry and the public key from the certificate under the
     * same alias. A missing certificate throws NullPointerException, and a non-private key throws
     * ClassCastException.
     */
    public static KeyPair getKeyPair(java.security.KeyStore keystore, String alias, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = keystore.getKey(alias, password.toCharArray());
        java.security.cert.Certificate cert = keystore.getCertificate(alias);
        PublicKey publicKey = cert.getPublicKey();
        return new KeyPair(publicKey, (PrivateKey) key);
    }
}
