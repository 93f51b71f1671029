package ru.torteza.emv;

import java.util.Arrays;

/**
 * Signed Dynamic Application Data from INTERNAL AUTHENTICATE, checked with the ICC key over the
 * DDOL data sent (EMV Book 2, 6.5).
 */
public class SignedDynamicApplicationData {

    private final EMVApplication app;
    private final byte[] signed;
    private final byte[] ddolData;

    public SignedDynamicApplicationData(EMVApplication app, byte[] signed, byte[] ddolData) {
        this.app = app;
        this.signed = signed.clone();
        this.ddolData = ddolData.clone();
    }

    private byte[] recoverValid() {
        ICCPublicKeyCertificate cert = app.getICCPublicKeyCertificate();
        if (cert == null) {
            return null;
        }
        EMVPublicKey key = cert.getICCPublicKey();
        if (key.getModulus() == null) {
            return null;
        }
        byte[] rec = EMVUtil.recover(signed, key.getExponent(), key.getModulus());
        return EMVUtil.checkRecovered(rec, 0x05, ddolData) ? rec : null;
    }

    public boolean validate() {
        return recoverValid() != null;
    }

    /**
     * The ICC dynamic number of valid data: the first item of the ICC dynamic data, after its
     * length byte; null otherwise.
     */
    public byte[] getIccDynamicNumber() {
        try {
            byte[] rec = recoverValid();
            if (rec == null) {
                return null;
            }
            int n = rec[4] & 0xFF;
            return Arrays.copyOfRange(rec, 5, 5 + n);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
