package org.bouncycastle.openssl;

import java.io.IOException;
import java.io.Reader;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Stand-in for the PEMReader of older BouncyCastle releases (gone from the 1.70 jars the build
 * uses): reads PEM objects with PEMParser and returns them as JCA objects, as PEMReader did
 * (a key pair, a private or public key, an X.509 certificate).
 */
public class PEMReader extends PEMParser {

    public PEMReader(Reader reader) {
        super(reader);
    }

    @Override
    public Object readObject() throws IOException {
        Object o = super.readObject();
        try {
            JcaPEMKeyConverter keys = new JcaPEMKeyConverter();
            if (o instanceof PEMKeyPair) {
                return keys.getKeyPair((PEMKeyPair) o);
            } else if (o instanceof PrivateKeyInfo) {
                return keys.getPrivateKey((PrivateKeyInfo) o);
            } else if (o instanceof SubjectPublicKeyInfo) {
                return keys.getPublicKey((SubjectPublicKeyInfo) o);
            } else if (o instanceof X509CertificateHolder) {
                return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
            }
            return o;
        } catch (java.security.cert.CertificateException ex) {
            throw new IOException(ex);
        }
    }
}
