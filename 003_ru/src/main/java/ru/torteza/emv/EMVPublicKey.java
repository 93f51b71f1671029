package ru.torteza.emv;

/**
 * An RSA public key of the EMV chain (certification authority, issuer or ICC): modulus and
 * exponent as unsigned big-endian bytes.
 */
public class EMVPublicKey {

    private final byte[] exponent;
    private final byte[] modulus;

    public EMVPublicKey(byte[] exponent, byte[] modulus) {
        this.exponent = exponent == null ? new byte[0] : exponent.clone();
        this.modulus = modulus == null ? null : modulus.clone();
    }

    public byte[] getExponent() {
        return exponent.clone();
    }

    /**
     * Null until the key has been recovered from its certificate.
     */
    public byte[] getModulus() {
        return modulus == null ? null : modulus.clone();
    }
}
