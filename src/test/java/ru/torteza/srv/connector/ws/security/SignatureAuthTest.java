package ru.torteza.srv.connector.ws.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.Test;

class SignatureAuthTest {

    private static String pem(Object o) throws Exception {
        StringWriter w = new StringWriter();
        try (JcaPEMWriter pw = new JcaPEMWriter(w)) {
            pw.writeObject(o);
        }
        return w.toString();
    }

    @Test
    void signsWithThePrivateKeyAndChecksWithThePublicOne() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        SignatureAuth auth = new SignatureAuth(pem(kp.getPrivate()), pem(kp.getPublic()));

        byte[] body = "<body>42</body>".getBytes(StandardCharsets.UTF_8);
        byte[] sign = auth.sign(body);
        assertTrue(auth.verify(body, sign));
        assertFalse(auth.verify("<body>43</body>".getBytes(StandardCharsets.UTF_8), sign));
        assertThrows(BasicSecurityException.class, () -> new SignatureAuth("not a key", pem(kp.getPublic())));
    }
}
