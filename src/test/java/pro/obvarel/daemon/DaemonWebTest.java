/*
 * Runs the daemon against a temporary data folder, with a stub locker of two boards and a
 * reference file holding one client operation, and drives it over HTTP and the events WebSocket.
 * The operation, id 11, stores the SHA-256 of code 1234 and one parcel behind door 150, so the
 * order search and give routes can find it and hand it out. The tests cover emulated reads pushed
 * to listeners, missing-parameter and invalid-body answers, a stored notice read back through
 * JsonStorage, locker board status, an order given only once, and recognition of files placed in
 * the scanner folder.
 */
package pro.obvarel.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.obvarel.json.JsonUtils;
import pro.obvarel.storage.StorageItem;
import pro.obvarel.storage.operations.JsonStorage;
import ru.torteza.hdw.dev.idr.Identifier;
import ru.torteza.hdw.dev.idr.IdentifierListener;
import ru.torteza.hdw.dev.idr.IdentifierNotifier;

class DaemonWebTest {

    @TempDir
    Path data;
    private final HttpClient client = HttpClient.newHttpClient();
    private Daemon daemon;

    @BeforeEach
    void start() throws Exception {
        Properties config = new Properties();
        config.setProperty("http.port", "0");
        config.setProperty("data.dir", data.toString());
        config.setProperty("locker.type", "stub");
        config.setProperty("locker.boards", "2");
        // The code is stored only as its SHA-256 hex, computed here from 1234, which the order
        // search below sends as plain text.
        Files.writeString(data.resolve("references.json"), "{\"postamatClientOperations\":{\"operations\":[{\"operationId\":11,"
                + "\"codeSha256\":\"" + DigestUtils.sha256Hex("1234") + "\",\"parcelOperations\":[{\"id\":21,"
                + "\"cell\":{\"address\":{\"block\":1,\"number\":4}},\"door\":{\"id\":150,\"doorContacts\":{\"controllerNumber\":1,\"lineNumber\":4}}}]}]}}");
        daemon = Daemon.start(config);
    }

    @AfterEach
    void stop() {
        daemon.stop();
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + daemon.getPort() + path);
    }

    /**
     * A client of the events WebSocket; the event completes with the first one pushed on a route under the prefix.
     */
    private WebSocket listen(String prefix, CompletableFuture<String> event) throws Exception {
        // buildAsync completes after the handshake, and get waits up to 5 seconds for it.
        return client.newWebSocketBuilder().buildAsync(
                URI.create("ws://127.0.0.1:" + daemon.getPort() + "/obvarel/local/events"), new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        // other events may come first: wait for the route's
                        if (data.toString().contains(prefix)) event.complete(data.toString());
                        // Without this request no further message would be delivered after the
                        // first, since the listener's default onOpen asks for only one.
                        ws.request(1);
                        // Returning null lets the WebSocket reuse the message data at once.
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
    }

    @Test
    void cardReadIsPushedToTheScreens() throws Exception {
        CompletableFuture<String> event = new CompletableFuture<>();
        WebSocket socket = listen("/obvarel/local/reader/identifier/", event);
        try {
            // The 202 only accepts the read; the result is then awaited on the socket.
            assertEquals(202, send(HttpRequest.newBuilder(uri("/obvarel/local/emulator/card?value=04A1B2"))).statusCode());
            String read = event.get(5, TimeUnit.SECONDS);
            // The event route ends in identifier/success, and its JSON carries the emulated read
            // as type SmartCard with the given value.
            assertTrue(read.contains("identifier/success") && read.contains("\"type\":\"SmartCard\",\"value\":\"04A1B2\""), read);
        } finally {
            // abort closes the socket at once, without a closing handshake.
            socket.abort();
        }
    }

    @Test
    void queryRouteReachesItsHandler() throws Exception {
        List<Identifier> read = new CopyOnWriteArrayList<>();
        // A CopyOnWriteArrayList lets the daemon's thread add identifiers while the test reads the
        // list.
        IdentifierNotifier.addListener(new IdentifierListener() {
            public void notifyIdentifier(Identifier identifier) { read.add(identifier); }
            public void notifyError() { }
        });

        HttpResponse<String> ok = send(HttpRequest.newBuilder(uri("/obvarel/local/emulator/barcode?value=4601234")));
        assertEquals(202, ok.statusCode());
        // The list is read right after the 202 with no wait, so the barcode must be delivered
        // before the response is sent.
        assertEquals("4601234", read.get(0).getValue());

        // Without value, the route answers 400 with a message naming the missing parameter.
        HttpResponse<String> refused = send(HttpRequest.newBuilder(uri("/obvarel/local/emulator/card")));
        assertEquals(400, refused.statusCode());
        assertTrue(refused.body().contains("Get param 'value' is not found"), refused.body());
    }

    @Test
    void bodyRouteOpensTheCellAndQueuesTheNotice() throws Exception {
        String door = "{\"door\":{\"id\":150,\"type\":0,\"doorContacts\":{\"controllerNumber\":0,\"lineNumber\":3}},\"pinCodeId\":7}";
        HttpResponse<String> ok = send(HttpRequest.newBuilder(uri("/obvarel/local/app/locker/delivery/cell/open-by-pin"))
                .POST(HttpRequest.BodyPublishers.ofString(door)));
        assertEquals(200, ok.statusCode(), ok.body());
        // A successful open leaves exactly one file in storage, a .evt.json notice.
        String[] stored = new File(data.toFile(), "storage").list();
        assertEquals(1, stored.length);
        assertTrue(stored[0].endsWith(".evt.json"), stored[0]);
        // read back as after a restart, the notice's numbers stay whole
        StorageItem<?> kept = new JsonStorage(new File(data.toFile(), "storage")).take(1).getItems().get(0);
        String sent = JsonUtils.createMapper(false).toJson(kept.getData());
        // The comma after 7 and the brace after 150 pin each number to its end, so 7.0 or 150.0
        // would fail the check.
        assertTrue(sent.contains("\"pinCodeId\":7,") && sent.contains("\"doorId\":150}"), sent);

        // A body with a pin code id but no door is rejected with 400.
        HttpResponse<String> invalid = send(HttpRequest.newBuilder(uri("/obvarel/local/app/locker/delivery/cell/open-by-pin"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"pinCodeId\":7}")));
        assertEquals(400, invalid.statusCode());
    }

    @Test
    void lockerStatusHoldsEveryBoard() throws Exception {
        // each board reports its lines at the locker's first poll
        String status = "";
        // Polls up to 50 times at 100 ms, about five seconds, until board 0 appears in the status.
        for (int i = 0; i < 50 && !status.contains("\"controllerNumber\":0"); i++) {
            Thread.sleep(100);
            status = send(HttpRequest.newBuilder(uri("/obvarel/local/system/device/locker/status"))).body();
        }
        // Both boards from locker.boards=2 must be listed, numbered 0 and 1.
        assertTrue(status.contains("\"controllerNumber\":0") && status.contains("\"controllerNumber\":1"), status);
    }

    @Test
    void handedOutOrderIsNotGivenAgain() throws Exception {
        String delivery = "/obvarel/local/app/locker/delivery/order/";
        // The search with code 1234 selects the order, and the give route, sent with no
        // parameters, then acts on it.
        assertEquals(200, send(HttpRequest.newBuilder(uri(delivery + "search?code=1234"))).statusCode());
        HttpResponse<String> given = send(HttpRequest.newBuilder(uri(delivery + "give")));
        // The answer names door 150 from the reference operation.
        assertTrue(given.body().contains("\"id\":150"), given.body());
        // Once the order is given, the same code finds nothing (404) and a second give is refused
        // with 409.
        assertEquals(404, send(HttpRequest.newBuilder(uri(delivery + "search?code=1234"))).statusCode());
        assertEquals(409, send(HttpRequest.newBuilder(uri(delivery + "give"))).statusCode());
    }

    @Test
    void recognizeReturnsTheDocumentOnTheScanner() throws Exception {
        File scanner = new File(data.toFile(), "docscanner");
        scanner.mkdirs();
        // The fields in document.properties and the 8x8 PNG page are what recognition reads from
        // the scanner folder; the result below must carry the document type and the surname.
        Files.writeString(new File(scanner, "document.properties").toPath(), "document=passport\nsurname=Ivanov\n");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(scanner, "page.png"));
        CompletableFuture<String> event = new CompletableFuture<>();
        WebSocket socket = listen("/obvarel/local/reader/recognize/", event);
        // This path is relative to the working directory, not to the temporary folder, so the test
        // removes it itself.
        File saved = new File("data/doc-reader-tmp");
        try {
            // The request asks for a passport with a 5 second timeout and is answered 202; the
            // result comes on the socket.
            assertEquals(202, send(HttpRequest.newBuilder(uri("/obvarel/local/reader/recognize"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"documentType\":\"passport\",\"timeout\":5}"))).statusCode());
            String result = event.get(5, TimeUnit.SECONDS);
            assertTrue(result.contains("recognize/success") && result.contains("passport") && result.contains("Ivanov"), result);
            // The PNG page is kept as page.jpg in that folder.
            assertTrue(new File(saved, "page.jpg").isFile());
        } finally {
            socket.abort();
            // the handler keeps the pages in data/ of the working folder
            for (File f : saved.listFiles()) f.delete();
            saved.delete();
            // This removes data as well, and File.delete succeeds there only if nothing else is
            // left in it.
            saved.getParentFile().delete();
        }
    }
}
