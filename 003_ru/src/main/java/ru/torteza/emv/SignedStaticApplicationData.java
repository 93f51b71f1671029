package ru.torteza.emv;

import java.util.Arrays;

/**
 * Signed Static Application Data (tag 93), checked with the issuer key over the static data to
 * be authenticated (EMV Book 2, 5.4).
 */
public class SignedStaticApplicationData {

    private final EMVApplication app;
    private final byte[] signed;

    public SignedStaticApplicationData(EMVApplication app, byte[] signed) {
        this.app = app;
        this.signed = signed.clone();
    }

    /**
     * The recovered data when the signature holds, else null.
     */
    private byte[] recoverValid() {
        IssuerPublicKeyCertificate cert = app.getIssuerPublicKeyCertificate();
        if (cert == null) {
            return null;
        }
        EMVPublicKey key = cert.getIssuerPublicKey();
        if (key.getModulus() == null) {
            return null;
        }
        byte[] rec = EMVUtil.recover(signed, key.getExponent(), key.getModulus());
        return EMVUtil.checkRecovered(rec, 0x03, app.getStaticDataToAuthenticate()) ? rec : null;
    }

    public boolean validate() {
        return recoverValid() != null;
    }

    /**
     * The two-byte data authentication code of valid data, else null.
     */
    public byte[] getDataAuthenticationCode() {
        try {
            byte[] rec = recoverValid();
            return rec == null ? null : Arrays.copyOfRange(rec, 3, 5);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
