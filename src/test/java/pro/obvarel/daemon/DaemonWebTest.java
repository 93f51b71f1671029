package pro.obvarel.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pro.obvarel.daemon.webserver.WebServer;
import ru.torteza.hdw.dev.idr.Identifier;
import ru.torteza.hdw.dev.idr.IdentifierListener;
import ru.torteza.hdw.dev.idr.IdentifierNotifier;

class DaemonWebTest {

    private final HttpClient client = HttpClient.newHttpClient();
    private WebServer server;

    @BeforeEach
    void start() throws Exception {
        Properties config = new Properties();
        config.setProperty("http.port", "0");
        server = Daemon.start(config);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + server.getPort() + path);
    }

    @Test
    void queryRouteReachesItsHandler() throws Exception {
        List<Identifier> read = new CopyOnWriteArrayList<>();
        IdentifierNotifier.addListener(new IdentifierListener() {
            public void notifyIdentifier(Identifier identifier) { read.add(identifier); }
            public void notifyError() { }
        });

        HttpResponse<String> ok = send(HttpRequest.newBuilder(uri("/obvarel/local/emulator/barcode?value=4601234")));
        assertEquals(202, ok.statusCode());
        assertEquals(Identifier.Type.Barcode, read.get(0).getType());
        assertEquals("4601234", read.get(0).getValue());

        HttpResponse<String> refused = send(HttpRequest.newBuilder(uri("/obvarel/local/emulator/card")));
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Get param 'value' is not found"), refused.body());
    }

    @Test
    void bodyRouteReachesItsHandler() throws Exception {
        HttpResponse<String> ok = send(HttpRequest.newBuilder(uri("/obvarel/local/reader/recognize"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"documentType\":\"passport\",\"timeout\":5}")));
        assertEquals(202, ok.statusCode());

        HttpResponse<String> broken = send(HttpRequest.newBuilder(uri("/obvarel/local/reader/recognize"))
                .POST(HttpRequest.BodyPublishers.ofString("{not json")));
        assertEquals(400, broken.statusCode());

        HttpResponse<String> unknown = send(HttpRequest.newBuilder(uri("/obvarel/local/reader/other"))
                .POST(HttpRequest.BodyPublishers.ofString("{}")));
        assertEquals(404, unknown.statusCode());
    }
}
