/*
 * Builds a static data authentication chain from freshly generated RSA keys and checks that the
 * application recovers each link. The CA modulus goes to CA.load as XML under index 92. The issuer
 * certificate is signed with the CA key, and the signed static data with the issuer key. sign
 * frames each body as 6A, body, SHA-1, BC and applies the private exponent. Appending one static
 * byte afterwards makes validation fail.
 */
package ru.torteza.emv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.torteza.iso7816.AID;
import ru.torteza.util.Util;

/**
 * SDA through the chain of EMV Book 2: CA key, issuer certificate, signed static data.
 */
class OfflineAuthTest {

    private static RSAPrivateCrtKey rsa(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // F4 is the public exponent 65537, the same value as the 010001 the test hands the
        // application.
        g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4));
        return (RSAPrivateCrtKey) g.generateKeyPair().getPrivate();
    }

    private static byte[] unsigned(BigInteger v, int len) {
        // a value with leading zero bytes is shorter than len: padded on the left
        byte[] b = v.toByteArray(), r = new byte[len];
        // toByteArray can add a leading zero sign byte, so a 1024-bit modulus with its top bit set
        // gives 129 bytes, and taking the last n keeps 128.
        int n = Math.min(len, b.length);
        System.arraycopy(b, b.length - n, r, len - n, n);
        return r;
    }

    /** Frames body (format byte onward) as 6A body hash BC and signs it. */
    private static byte[] sign(RSAPrivateCrtKey key, byte[] body, byte[]... hashed) {
        // The hash covers the body and then each extra part in the given order, so the order
        // passed here must match the order the checker hashes them in.
        byte[][] parts = new byte[hashed.length + 1][];
        parts[0] = body;
        System.arraycopy(hashed, 0, parts, 1, hashed.length);
        byte[] rec = EMVUtil.concat(new byte[]{0x6A}, body, EMVUtil.sha1(parts), new byte[]{(byte) 0xBC});
        // n is the modulus size in bytes, 128 for these keys; each record is 1 + body + 20 + 1
        // bytes and has to come to exactly n.
        int n = key.getModulus().bitLength() / 8;
        return unsigned(new BigInteger(1, rec).modPow(key.getPrivateExponent(), key.getModulus()), n);
    }

    @Test
    void staticDataAuthenticationRecoversTheChain() throws Exception {
        RSAPrivateCrtKey ca = rsa(1024);
        RSAPrivateCrtKey issuer = rsa(1024);
        byte[] exp = Util.fromHexString("010001");
        String xml = "<CAs><publicKey RID='A000000003' Index='92' Exponent='010001' Modulus='"
                + Util.byteArrayToHexString(unsigned(ca.getModulus(), 128)) + "'/></CAs>";
        CA.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        byte[] issuerMod = unsigned(issuer.getModulus(), 128);
        // 14 header bytes plus the first 92 modulus bytes make a 106-byte body, and 1 + 106 + 20 +
        // 1 = 128; the 80 and 03 bytes match the 128-byte modulus and the 3-byte exponent.
        byte[] certBody = EMVUtil.concat(
                // format 02, issuer id, expiry MMYY, serial, hash and key algorithms, key and exponent lengths
                Util.fromHexString("02" + "476173FF" + "1230" + "000001" + "01" + "01" + "80" + "03"),
                Arrays.copyOf(issuerMod, 92));
        // The 36 modulus bytes that do not fit in the certificate go in the remainder, and sign
        // hashes them and then the exponent after the body.
        byte[] remainder = Arrays.copyOfRange(issuerMod, 92, 128);
        byte[] staticData = Util.fromHexString("5A0847617390010100105F24032512319F0702FF00");
        // 128 - 22 = 106 bytes leave room for 6A, the hash and BC; the first four bytes set format
        // 03, byte 01 and the authentication code 1234, and the rest is BB.
        byte[] ssadBody = new byte[128 - 22];
        Arrays.fill(ssadBody, (byte) 0xBB);
        ssadBody[0] = 0x03;
        ssadBody[1] = 0x01;
        ssadBody[2] = 0x12;
        ssadBody[3] = 0x34;

        EMVApplication app = new EMVApplication(new AID("A0000000031010"));
        // Index 92 is the same index the CA key was loaded under above.
        app.setData(EMVTags.CA_PUBLIC_KEY_INDEX_CARD, new byte[]{(byte) 0x92});
        app.setData(EMVTags.ISSUER_PUBLIC_KEY_CERT, sign(ca, certBody, remainder, exp));
        app.setData(EMVTags.ISSUER_PUBLIC_KEY_REMAINDER, remainder);
        app.setData(EMVTags.ISSUER_PUBLIC_KEY_EXP, exp);
        // The issuer signature hashes the same static data that is added to the application on the
        // next line.
        app.setData(EMVTags.SIGNED_STATIC_APP_DATA, sign(issuer, ssadBody, staticData));
        app.addStaticDataToAuthenticate(staticData);

        assertEquals(0x92, app.getIssuerPublicKeyCertificate().getCAPublicKeyIndex());
        assertArrayEquals(issuerMod, app.getIssuerPublicKeyCertificate().getIssuerPublicKey().getModulus());
        assertTrue(app.getSignedStaticApplicationData().validate());
        assertArrayEquals(Util.fromHexString("1234"), app.getSignedStaticApplicationData().getDataAuthenticationCode());

        // one more byte of static data breaks the hash
        app.addStaticDataToAuthenticate(new byte[]{1});
        assertFalse(app.getSignedStaticApplicationData().validate());
        // Once validation fails, the data authentication code comes back as null.
        assertNull(app.getSignedStaticApplicationData().getDataAuthenticationCode());
    }
}
