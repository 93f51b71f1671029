package ru.torteza.emv;

import java.util.Arrays;

/**
 * Issuer Public Key Certificate (tag 90) with its CA key index (8F), remainder (92) and exponent
 * (9F32). The issuer key is recovered with the certification authority key (EMV Book 2, 5.3).
 */
public class IssuerPublicKeyCertificate {

    private final EMVApplication app;
    private EMVPublicKey recovered;

    public IssuerPublicKeyCertificate(EMVApplication app) {
        this.app = app;
    }

    /**
     * -1 when the card gave no index.
     */
    public int getCAPublicKeyIndex() {
        byte[] idx = app.getData(EMVTags.CA_PUBLIC_KEY_INDEX_CARD);
        return idx == null || idx.length == 0 ? -1 : idx[0] & 0xFF;
    }

    public byte[] getSignedBytes() {
        return app.getData(EMVTags.ISSUER_PUBLIC_KEY_CERT);
    }

    /**
     * The issuer key: its exponent always, its modulus once the certificate is valid.
     */
    public EMVPublicKey getIssuerPublicKey() {
        if (recovered == null) {
            try {
                recovered = recover();
            } catch (RuntimeException ex) {
                recovered = null;
            }
        }
        return recovered != null ? recovered : new EMVPublicKey(app.getData(EMVTags.ISSUER_PUBLIC_KEY_EXP), null);
    }

    /**
     * The issuer key with its modulus, or null when the CA key is unknown or the certificate fails
     * its checks.
     */
    private EMVPublicKey recover() {
        byte[] cert = getSignedBytes();
        byte[] exp = app.getData(EMVTags.ISSUER_PUBLIC_KEY_EXP);
        EMVPublicKey ca = CA.getPublicKey(app.getAID().getRIDBytes(), getCAPublicKeyIndex());
        if (cert == null || exp == null || ca == null) {
            return null;
        }
        byte[] rem = app.getData(EMVTags.ISSUER_PUBLIC_KEY_REMAINDER);
        byte[] rec = EMVUtil.recover(cert, ca.getExponent(), ca.getModulus());
        if (!EMVUtil.checkRecovered(rec, 0x02, rem, exp)) {
            return null;
        }
        int keyLen = rec[13] & 0xFF;
        int leftLen = rec.length - 36;
        byte[] modulus = keyLen <= leftLen ? Arrays.copyOfRange(rec, 15, 15 + keyLen)
                : EMVUtil.concat(Arrays.copyOfRange(rec, 15, 15 + leftLen), rem);
        if (modulus.length != keyLen) {
            return null;
        }
        return new EMVPublicKey(exp, modulus);
    }
}
