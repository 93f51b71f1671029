package ru.torteza.keyclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Key enrolment's exchange with the key server: the point's login, password, request and hardware
 * code go as a form; the server's refusal comes back as its result code, which reads as an error
 * text; an answer without a result code is a client error.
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
}
