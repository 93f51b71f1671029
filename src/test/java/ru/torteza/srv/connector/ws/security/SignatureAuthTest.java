/*
 * Checks that SignatureAuth signs a byte body with a private key given as text and verifies it
 * with the matching public key. The keys arrive in three shapes: PEM text from Bouncy Castle, the
 * text pair KeyUtils produces stored and read back through FileUtil, and PEM written to files. In
 * each case a sign-then-verify round trip on the same body must succeed. The first test also
 * expects a changed body to fail verification and unparseable key text to be refused when the
 * object is built.
 */
package ru.torteza.srv.connector.ws.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.keyclient.KeyUtils;
import ru.torteza.system.util.FileUtil;

class SignatureAuthTest {

    /**
     * Renders a key object as PEM text with its header and footer lines; closing the writer in
     * try-with-resources flushes it into the StringWriter before toString reads it.
     */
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
        // One changed digit in the body must make the old signature fail with false rather than an
        // exception.
        assertFalse(auth.verify("<body>43</body>".getBytes(StandardCharsets.UTF_8), sign));
        // Bad private key text must fail in the constructor with BasicSecurityException, so a
        // misconfigured key surfaces before anything is signed.
        assertThrows(BasicSecurityException.class, () -> new SignatureAuth("not a key", pem(kp.getPublic())));
    }

    /** The key files the configurator stores (J06), read back as the WS connector reads them (J33). */
    @Test
    void readsTheKeyFilesTheConfiguratorStores(@TempDir Path dir) throws Exception {
        KeyUtils.KeyPairText pair = KeyUtils.generateKeyPair();
        File priv = dir.resolve("p_private.key").toFile();
        File pub = dir.resolve("p_public.key").toFile();
        // Both texts are trimmed before writing, so these files hold no leading or trailing
        // whitespace.
        FileUtil.writeFile(priv, pair.getPrivateKey().trim());
        FileUtil.writeFile(pub, pair.getPublicKey().trim());
        SignatureAuth auth = new SignatureAuth(FileUtil.readFile(priv), FileUtil.readFile(pub));

        byte[] body = "<body>42</body>".getBytes(StandardCharsets.UTF_8);
        assertTrue(auth.verify(body, auth.sign(body)));
    }

    /** PEM key files keep their lines when the WS connector reads them. */
    @Test
    void readsPemKeyFiles(@TempDir Path dir) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File priv = dir.resolve("private.pem").toFile();
        File pub = dir.resolve("public.pem").toFile();
        // Unlike the previous test, these files keep the header, footer and line breaks that
        // JcaPEMWriter emits.
        FileUtil.writeFile(priv, pem(kp.getPrivate()));
        FileUtil.writeFile(pub, pem(kp.getPublic()));
        SignatureAuth auth = new SignatureAuth(FileUtil.readFile(priv), FileUtil.readFile(pub));

        byte[] body = "<body>42</body>".getBytes(StandardCharsets.UTF_8);
        assertTrue(auth.verify(body, auth.sign(body)));
    }
}
