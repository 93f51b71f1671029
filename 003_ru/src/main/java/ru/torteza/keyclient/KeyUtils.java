/*
 * RSA key helpers. generateKeyPair creates a 2048-bit pair and returns both halves as Base64 text
 * in KeyPairText. createCsr makes a 1024-bit pair and a SHA1withRSA PKCS#10 request for an X.500
 * subject, and returns the PEM request and PEM private key in a CsrResult. toPkcs12 takes a PEM
 * private key and a PEM certificate and packs them into a password-protected PKCS#12 keystore,
 * returned as bytes.
 */
package ru.torteza.keyclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;

/**
 * Разные утилиты связанные с ключами
 *
 */
public final class KeyUtils {

    /**
     * subjectStr must be an X.500 distinguished name such as "CN=point"; X500Principal throws
     * IllegalArgumentException for text it cannot parse.
     */
    private static CsrResult createCsr(String subjectStr)
            throws GeneralSecurityException, IOException {
        SecureRandom random = new SecureRandom();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024, random);
        KeyPair kp = kpg.generateKeyPair();
        PrivateKey priv = kp.getPrivate();
        PublicKey pub = kp.getPublic();

        X500Principal subjectName =
                new X500Principal(subjectStr);

        // The null argument means the request carries no extra attributes; signing with the
        // private key lets the receiver check that the requester holds it.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(
                "SHA1withRSA", subjectName, pub, null, priv);

        // Each object is PEM-encoded into its own writer; close flushes the text before toString
        // reads it.
        StringWriter sw = new StringWriter();
        PEMWriter pw = new PEMWriter(sw);
        pw.writeObject(request);
        pw.close();
        String csr = sw.toString();

        sw = new StringWriter();
        pw = new PEMWriter(sw);
        pw.writeObject(priv);
        pw.close();
        String priv_txt = sw.toString();

        return new CsrResult(priv_txt, csr);
    }

    private static byte[] toPkcs12(String privKey, String cert, String passwd)
            throws GeneralSecurityException, IOException {
        // Registers Bouncy Castle so that PEMReader can parse; adding a provider that is already
        // installed has no effect.
        Security.addProvider(new BouncyCastleProvider());

        PEMReader reader = new PEMReader(new StringReader(privKey));
        // The key text must decode to a KeyPair, as a traditional PEM RSA private key does; any
        // other PEM type fails this cast.
        KeyPair kp_read = (KeyPair) reader.readObject();
        PrivateKey pk_read = kp_read.getPrivate();

        reader = new PEMReader(new StringReader(cert));
        X509Certificate cert_read = (X509Certificate) reader.readObject();

        KeyStore writeStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty in-memory store, which setKeyEntry requires.
        writeStore.load(null, null);
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = cert_read;
        // The chain holds just this one certificate, and the same password protects both the entry
        // and the whole store.
        writeStore.setKeyEntry("Client key", pk_read, passwd.toCharArray(),
                chain);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writeStore.store(baos, passwd.toCharArray());
        return baos.toByteArray();
    }

    /**
     * Сгенерировать ключ
     *
     * @return
     * @throws GenerateException
     */
    public static KeyPairText generateKeyPair() throws GenerateException {
        try {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
            keyGenerator.initialize(2048, new SecureRandom());
            java.security.KeyPair keys = keyGenerator.genKeyPair();

            // Chunked Base64 splits the output into 76-character lines ending in CRLF; getEncoded
            // gives PKCS#8 for the private key and X.509 form for the public key.
            String privateKey = new String(Base64.encodeBase64(keys.getPrivate().getEncoded(), true), "utf-8");
            String publicKey = new String(Base64.encodeBase64(keys.getPublic().getEncoded(), true), "utf-8");
            return new KeyPairText(privateKey, publicKey);
        } catch (Exception e) {
            // Any failure, such as RSA being unavailable, is wrapped in GenerateException.
            throw new GenerateException(e);
        }
    }


    /**
     * Pairs the PEM private key with the PEM certification request that createCsr produces from
     * it.
     */
    public static final class CsrResult {
        private String keyText;
        private String requestText;

        public CsrResult(String keyText, String requestText) {
            this.keyText = keyText;
            this.requestText = requestText;
        }

        private String getKeyText() {
            return keyText;
        }

        private String getRequestText() {
            return requestText;
        }
    }

    public static final class KeyPairText {
        private String publicKey;
        private String privateKey;

        /**
         * Takes the private key first and the public key second, the reverse of the field order.
         */
        public KeyPairText(String privateKey, String publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public final String getPrivateKey() {
            return privateKey;
        }

        public final String getPublicKey() {
            return publicKey;
        }
    }
}
