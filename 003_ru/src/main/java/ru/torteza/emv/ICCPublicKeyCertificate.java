package ru.torteza.emv;

import java.util.Arrays;

/**
 * ICC Public Key Certificate (tag 9F46) with its exponent (9F47) and remainder (9F48). The ICC key
 * is recovered with the issuer key; the hash covers the static data to be authenticated (EMV
 * Book 2, 6.4).
 */
public class ICCPublicKeyCertificate {

    private final EMVApplication app;
    private EMVPublicKey recovered;

    public ICCPublicKeyCertificate(EMVApplication app) {
        this.app = app;
    }

    public byte[] getSignedBytes() {
        return app.getData(EMVTags.ICC_PUBLIC_KEY_CERT);
    }

    /**
     * The ICC key: its exponent always, its modulus once the certificate chain is valid.
     */
    public EMVPublicKey getICCPublicKey() {
        if (recovered == null) {
            try {
                recovered = recover();
            } catch (RuntimeException ex) {
                recovered = null;
            }
        }
        return recovered != null ? recovered : new EMVPublicKey(app.getData(EMVTags.ICC_PUBLIC_KEY_EXP), null);
    }

    private EMVPublicKey recover() {
        IssuerPublicKeyCertificate issuerCert = app.getIssuerPublicKeyCertificate();
        byte[] cert = getSignedBytes();
        byte[] exp = app.getData(EMVTags.ICC_PUBLIC_KEY_EXP);
        if (issuerCert == null || cert == null || exp == null) {
            return null;
        }
        EMVPublicKey issuer = issuerCert.getIssuerPublicKey();
        if (issuer.getModulus() == null) {
            return null;
        }
        byte[] rem = app.getData(EMVTags.ICC_PUBLIC_KEY_REMAINDER);
        byte[] rec = EMVUtil.recover(cert, issuer.getExponent(), issuer.getModulus());
        if (!EMVUtil.checkRecovered(rec, 0x04, rem, exp, app.getStaticDataToAuthenticate())) {
            return null;
        }
        // The certified PAN must be the application PAN (padded with F).
        PAN certPan = new PAN(Arrays.copyOfRange(rec, 2, 12));
        if (app.getPAN() == null || !certPan.getPanAsString().equals(app.getPAN().getPanAsString())) {
            return null;
        }
        int keyLen = rec[19] & 0xFF;
        int leftLen = rec.length - 42;
        byte[] modulus = keyLen <= leftLen ? Arrays.copyOfRange(rec, 21, 21 + keyLen)
                : EMVUtil.concat(Arrays.copyOfRange(rec, 21, 21 + leftLen), rem);
        if (modulus.length != keyLen) {
            return null;
        }
        return new EMVPublicKey(exp, modulus);
    }
}
