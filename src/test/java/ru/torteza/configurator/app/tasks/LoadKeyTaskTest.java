package ru.torteza.configurator.app.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.configurator.TerminalKey;

/**
 * Key generation and upload (the configurator's load-key dialog): the key server gets the point's
 * public key, the point keeps the private one for its server link. Run in its own JVM, as the
 * hardware code behind the request needs the native stand-in's folder.
 */
class LoadKeyTaskTest {

    /** The task's run in the child JVM: ends 0 when the key kept as private is a private key. */
    public static void main(String[] args) throws Exception {
        TerminalKey key = (TerminalKey) new LoadKeyTask("12", "secret", null).execute();
        KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key.getPrivateTerminalKey())));
    }

    @Test
    void theServerGetsThePublicKeyAndThePointKeepsThePrivateKey() throws Exception {
        AtomicReference<String> request = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/key", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                for (String p : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    if (p.startsWith("request=")) request.set(URLDecoder.decode(p.substring(8), "UTF-8"));
                }
            }
            byte[] body = "127.0.0.1\n8080\n8443\nSERVERKEY".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Result-Code", "0");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        Path home = Files.createTempDirectory("loadkey");
        Files.createDirectories(home.resolve("resources"));
        Files.write(home.resolve("resources/key-server.properties"),
                ("url=http://127.0.0.1:" + server.getAddress().getPort() + "/key\n").getBytes(StandardCharsets.UTF_8));
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            Process p = new ProcessBuilder(java, "-Dapp.home=" + home, "-Djava.library.path=target/native",
                    "-cp", System.getProperty("java.class.path"), LoadKeyTaskTest.class.getName()).inheritIO().start();
            assertEquals(0, p.waitFor());
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(request.get())));
        } finally {
            server.stop(0);
        }
    }
}
