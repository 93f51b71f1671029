/*
 * Turns the two key texts from the settings into a private and a public key once, in the
 * constructor, and then uses them for every sign and verify call. Each text is first read as PEM
 * with Bouncy Castle; when no PEM object is found, it is taken as bare Base64 DER instead. sign
 * and verify each build their own Signature, so the object holds no state beyond the two final
 * keys.
 */
package ru.torteza.srv.connector.ws.security;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * The terminal's key pair from the connector settings (PEM text, or the bare Base64 PKCS#8 and
 * X.509 keys that KeyUtils writes and FileUtil.readFile reads back): signs what the
 * terminal sends and checks a signature against the public key.
 */
public final class SignatureAuth {

    /**
     * Both sign and verify use this scheme, so a signature made here verifies only with a peer
     * that uses the same scheme.
     */
    private static final String ALGORITHM = "SHA1withRSA";

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    /**
     * Either text may be PEM or bare Base64. A null text, a text that cannot be read, or a PEM
     * object of the wrong kind ends in BasicSecurityException, and then no instance exists.
     */
    public SignatureAuth(String privateKeyPem, String publicKeyPem) throws BasicSecurityException {
        if (privateKeyPem == null || publicKeyPem == null) {
            throw new BasicSecurityException("Keys are not set");
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try {
            Object priv = read(privateKeyPem);
            // A null from the parser means the text held no PEM block, so the text is decoded as
            // Base64 PKCS#8 DER and built as an RSA key.
            if (priv == null) {
                privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(privateKeyPem)));
            } else if (priv instanceof PEMKeyPair) {
                // A PEM key pair gives its private half; a bare PrivateKeyInfo is converted as it
                // is.
                privateKey = converter.getPrivateKey(((PEMKeyPair) priv).getPrivateKeyInfo());
            } else if (priv instanceof PrivateKeyInfo) {
                privateKey = converter.getPrivateKey((PrivateKeyInfo) priv);
            } else {
                throw new BasicSecurityException("Not a private key");
            }
            Object pub = read(publicKeyPem);
            if (pub == null) {
                // Without a PEM block, the public text is read as X.509 SubjectPublicKeyInfo DER
                // in Base64.
                publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der(publicKeyPem)));
            } else if (pub instanceof SubjectPublicKeyInfo) {
                publicKey = converter.getPublicKey((SubjectPublicKeyInfo) pub);
            } else if (pub instanceof X509CertificateHolder) {
                // A certificate or a key pair also serves, so the public text may be a certificate
                // or the same key-pair PEM as the private text.
                publicKey = converter.getPublicKey(((X509CertificateHolder) pub).getSubjectPublicKeyInfo());
            } else if (pub instanceof PEMKeyPair) {
                publicKey = converter.getPublicKey(((PEMKeyPair) pub).getPublicKeyInfo());
            } else {
                throw new BasicSecurityException("Not a public key");
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
            // IllegalArgumentException comes from Base64 decoding of text that is not Base64; all
            // three kinds are reported as unreadable keys, and the cause is kept.
            throw new BasicSecurityException("Keys cannot be read", ex);
        }
    }

    /**
     * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so keys
     * wrapped over several lines still decode.
     */
    private static byte[] der(String base64) {
        return Base64.getMimeDecoder().decode(base64.trim());
    }

    /**
     * Returns only the first PEM object of the text, or null when there is none; the parser is
     * closed either way.
     */
    private static Object read(String pem) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            return parser.readObject();
        }
    }

    /**
     * Signs with the private key. A new Signature per call means concurrent calls on one instance
     * share no signing state.
     */
    public byte[] sign(byte[] data) throws BasicSecurityException {
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initSign(privateKey);
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException ex) {
            throw new BasicSecurityException(ex);
        }
    }

    /**
     * A signature that the provider cannot parse raises SignatureException, which comes out as
     * BasicSecurityException rather than as false.
     */
    public boolean verify(byte[] data, byte[] signature) throws BasicSecurityException {
        try {
            Signature s = Signature.getInstance(ALGORITHM);
            s.initVerify(publicKey);
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException ex) {
            throw new BasicSecurityException(ex);
        }
    }
}
