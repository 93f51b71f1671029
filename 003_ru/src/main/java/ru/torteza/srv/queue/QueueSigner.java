/*
 * Wraps a Serializable queue object in a java.security.SignedObject and later checks that
 * signature. Each call loads the key material from the caller's KeyStore. sign uses the entry's
 * private key and verify uses the public key from the same alias's certificate, so both calls must
 * see the same keystore entry. Failures are logged at info level and returned as null from sign or
 * false from verify instead of being thrown.
 */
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

/**
 * Signs and verifies queue objects with DSA, using the key pair stored under alias "torteza" in
 * the given keystore.
 */
public final class QueueSigner {

    private static final String algorithm = "DSA";

    public static SignedObject sign(Serializable queue, KeyStore keystore, Logger log) {

        try {
            Signature signature = Signature.getInstance(algorithm);

            KeyPair keyPair = loadKeyPair(keystore, "torteza", "KEYSTORE_PASSWORD_PLACEHOLDER");
            PrivateKey privateKey = keyPair.getPrivate();

            // SignedObject serializes the queue here, so later changes to the original object do
            // not reach the signed copy.
            return new SignedObject(queue, privateKey, signature);

        } catch (Exception ex) {
            log.info("Queue signed error. Reason: " + ex.getMessage());
            return null;
        }
    }

    public static boolean verify(SignedObject queue, KeyStore keystore , Logger log) {

        try {
            Signature sig = Signature.getInstance(algorithm);

            KeyPair keyPair = loadKeyPair(keystore, "torteza", "KEYSTORE_PASSWORD_PLACEHOLDER");
            PublicKey publicKey = keyPair.getPublic();

            // False means the content does not match the signature under this public key;
            // exceptions such as a bad keystore entry also end as false below.
            return queue.verify(publicKey, sig);

        } catch (Exception ex) {
            log.info("Queue verify error. Reason: "+ex.getMessage());
            return false;
        }
    }

    private static KeyPair loadKeyPair(KeyStore keystore, String alias, String password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        // For a missing alias, both the key and the certificate come back null, and the
        // NullPointerException from cert.getPublicKey() reaches the callers' catch blocks.
        Key key = keystore.getKey(alias, password.toCharArray());
        PrivateKey privatekey = (PrivateKey) key;

        // Get certificate of public key
        Certificate cert = keystore.getCertificate(alias);

        // Get public key
        PublicKey publicKey = cert.getPublicKey();

        return new KeyPair(publicKey, privatekey);
    }
}
