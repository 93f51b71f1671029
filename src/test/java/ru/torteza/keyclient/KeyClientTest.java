package ru.torteza.keyclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import keysrv.Server;

/**
 * Key enrolment's exchange with the key server: the point's login, password, request and hardware
 * code go as a form; the server's refusal comes back as its result code, which reads as an error
 * text; an answer without a result code is a client error; a granted key gives the server's https
 * port as the connector's port and its http port as its http-port.
 */
class KeyClientTest {

    @Test
    void refusalIsTheServersResultCode() throws Exception {
        AtomicReference<String> form = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/key", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                form.set(URLDecoder.decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
            }
            if (form.get().contains("login=7")) {
                ex.getResponseHeaders().add("Result-Code", "3");
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/key";
            PointKeyResult result = new KeyClient(url, 42L).requestPointKey("7", "пароль", "REQ");
            assertEquals("type=point&login=7&password=пароль&request=REQ&hwcode=42", form.get());
            assertEquals(3, result.getErrorCode());
            assertEquals("Ошибка 3", ErrorMessages.getMessage(result.getErrorCode()));

            assertThrows(KeyClientException.class, () -> new KeyClient(url, null).requestPointKey("8", "p", "REQ"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void theGrantedKeyCarriesTheServersHttpAndHttpsPorts() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("user.12", "secret");
        settings.setProperty("keys.dir", Files.createTempDirectory("keysrv").toString());
        settings.setProperty("server", "127.0.0.1");
        settings.setProperty("http-port", "8080");
        settings.setProperty("https-port", "8443");
        settings.setProperty("server-key", "KEY");
        Server server = new Server(settings);
        try {
            PointKeyResult result = new KeyClient("http://127.0.0.1:" + server.start() + "/key", 42L)
                    .requestPointKey("12", "secret", "REQ");
            assertEquals(0, result.getErrorCode());
            // the configurator saves the https port as the connector's port, the http port as http-port
            assertEquals(8443, result.getHttpsPort());
            assertEquals(8080, result.getHttpPort());
        } finally {
            server.stop();
        }
    }
}
