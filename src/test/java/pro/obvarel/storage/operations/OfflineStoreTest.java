/*
 * Checks the offline packet store end to end. Items are written as JSON files into a folder and
 * must still be there after the storage is reopened. The sender removes them only once a local
 * HTTP server accepts them. A local server records each request body and answers with a status the
 * test switches from 500 to 200, so a failed send of the notice leaves it stored.
 */
package pro.obvarel.storage.operations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.obvarel.client.ServiceClient;
import pro.obvarel.model.point.postamat.OperationDoneNotice;

class OfflineStoreTest {

    @TempDir
    Path dir;

    @Test
    void itemsSurviveARestartAndLeaveOnlyWhenTheServerTookThem() throws Exception {
        JsonStorage storage = new JsonStorage(dir.toFile());
        OfflinePacketStorage events = new OfflinePacketStorage(storage);
        // The no-argument handle() stores one item and the notice a second, so the reopened
        // storage must count two.
        events.handle();
        events.handle(new OperationDoneNotice(UUID.randomUUID(), 5, 6, Set.of(1L)));

        // A fresh JsonStorage over the same folder acts as a restart: it must read both items back
        // and carry on numbering at 3.
        JsonStorage reopened = new JsonStorage(dir.toFile());
        assertEquals(2, reopened.size());
        assertEquals(3, reopened.nextId());

        List<String> bodies = new CopyOnWriteArrayList<>();
        // Kept in a one-element array because the handler lambda can capture only effectively
        // final locals, yet must see the status changed later.
        int[] status = {500};
        // Port 0 lets the OS pick a free port; the client URI reads the chosen port back from the
        // server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{\"code\":0,\"status\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            ServiceClient client = new ServiceClient(URI.create("http://127.0.0.1:" + server.getAddress().getPort()), () -> 42);
            StorageSender sender = new StorageSender(reopened, client, 10);
            // a ping counts as sent even when the server fails; the notice stays
            assertFalse(sender.sendBatch());
            assertEquals(1, reopened.size());

            // Once the server answers 200, the remaining notice is accepted, the storage is empty
            // and the folder holds no files at all.
            status[0] = 200;
            assertTrue(sender.sendBatch());
            assertEquals(0, reopened.size());
            assertTrue(bodies.get(bodies.size() - 1).contains("\"kind\":\"OperationDoneNotice\""), bodies.toString());
            assertEquals(0, dir.toFile().list().length);
        } finally {
            server.stop(0);
        }
    }
}
