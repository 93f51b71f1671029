/*
 * Drives UpdateWorker and HttpStore against an in-process HttpServer on a free loopback port. The
 * first test runs the worker on its own thread, waits each time until it blocks, submits a request
 * and reads the outcome from a Result listener's future. It expects a download with the listed
 * mtime, then nothing to do. The second test checks that HttpStore resumes a partial file with a
 * Range request from its current length. The third shows that a request submitted before the
 * thread starts still runs.
 */
package ru.torteza.update.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The network update as the kiosk runs it: a request with an HTTP store goes to the update worker,
 * which reads the store's index and list, downloads the changed file into the update folder and
 * reports the result; the next request finds nothing to do.
 */
class UpdateWorkerTest {

    /**
     * Same unsigned CRC32 as the store lists carry.
     */
    private static long crc(byte[] data) {
        CRC32 c = new CRC32();
        c.update(data);
        return c.getValue();
    }

    /**
     * Completes its future with the first terminal outcome: an UpdateMetric on success, "nothing",
     * "declined" or the exception. Later calls leave it unchanged, as CompletableFuture.complete
     * does. Start, size and progress events are ignored.
     */
    private static final class Result implements UpdateStateListener {
        final CompletableFuture<Object> done = new CompletableFuture<>();
        public void onStart() { }
        public void onNothingToDo() { done.complete("nothing"); }
        public void onUpdateSize(UpdateSize size) { }
        public void onDownloadProgress(String title, int total, int progress) { }
        public void onUpdateComplete(UpdateMetric metric) { done.complete(metric); }
        public void onUpdateDeclined() { done.complete("declined"); }
        public void onError(Exception error, UpdateMetric metric) { done.complete(error); }
        public void onFatalError(Exception error) { done.complete(error); }
    }

    @Test
    void changedFileIsDownloadedFromTheUpdateServer(@TempDir Path tmp) throws Exception {
        Path store = Files.createDirectories(tmp.resolve("store"));
        File app = Files.createDirectories(tmp.resolve("app")).toFile();
        File update = tmp.resolve("app/update").toFile();
        byte[] jar = "new jar".getBytes(StandardCharsets.UTF_8);
        Files.write(store.resolve("app.jar"), jar);
        Files.write(tmp.resolve("app/app.jar"), "old jar".getBytes(StandardCharsets.UTF_8));
        byte[] list = ("<list><file name='app.jar' crc='" + crc(jar) + "' size='" + jar.length + "' mtime='1000'/></list>")
                .getBytes(StandardCharsets.UTF_8);
        Files.write(store.resolve("list.xml"), list);
        Files.write(store.resolve("list.crc"), (crc(list) + " " + list.length + " 1000").getBytes(StandardCharsets.UTF_8));

        // Port 0 lets the system pick a free port, which getAddress reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upd/", ex -> {
            // Maps /upd/<name> to store/<name>, so list.xml, list.crc and app.jar are served
            // straight from the store folder.
            Path file = store.resolve(ex.getRequestURI().getPath().substring("/upd/".length()));
            // The file is served only for a POST carrying the update header with the expected
            // value. That value ends in the same 7 passed to HttpStore below. Any other request
            // gets 404, so the test fails if the client stops sending that header or method.
            boolean point = "Pay-logic 7".equals(ex.getRequestHeaders().getFirst("X-RalriRo-Update"));
            byte[] body = point && "POST".equals(ex.getRequestMethod()) && Files.exists(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
            // close ends the exchange, including on the 404 path, where no response stream is
            // opened.
            ex.close();
        });
        server.start();
        UpdateWorker worker = new UpdateWorker(null);
        Thread thread = new Thread(worker, "Updater");
        thread.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upd";
            Result first = new Result();
            while (thread.getState() != Thread.State.WAITING) Thread.sleep(10);
            assertTrue(worker.submit(new UpdateRequest(new HttpStore(url, null, null, 7, 5000), new RetryPolicy(1), app, update, first)));
            // The outcome must be an UpdateMetric; the message shows the actual outcome, such as
            // an exception, when it is not.
            assertTrue(first.done.get(30, TimeUnit.SECONDS) instanceof UpdateMetric, String.valueOf(first.done.get()));
            assertArrayEquals(jar, Files.readAllBytes(new File(update, "app.jar").toPath()));
            // The downloaded file takes the mtime listed for it, 1000 ms.
            assertEquals(1000, new File(update, "app.jar").lastModified());

            Result second = new Result();
            while (thread.getState() != Thread.State.WAITING) Thread.sleep(10);
            // A finished update must not leave the software locked.
            assertFalse(UpdateLockState.getInstance().isSoftwareLocked());
            assertTrue(worker.submit(new UpdateRequest(new HttpStore(url, null, null, 7, 5000), new RetryPolicy(1), app, update, second)));
            // Second run: the file already in the update folder satisfies the list, so the worker
            // reports nothing to do.
            assertEquals("nothing", second.done.get(30, TimeUnit.SECONDS));
        } finally {
            thread.interrupt();
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    void partlyDownloadedFileIsResumedFromItsLength(@TempDir Path tmp) throws Exception {
        byte[] jar = "0123456789".getBytes(StandardCharsets.UTF_8);
        File dest = tmp.resolve("app.jar").toFile();
        // The destination already holds the first 4 of the 10 bytes, with the same mtime as the
        // item.
        Files.write(dest.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        dest.setLastModified(1000);
        java.util.concurrent.atomic.AtomicReference<String> asked = new java.util.concurrent.atomic.AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upd/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            asked.set(range);
            // Parses "bytes=N-" into N, so "bytes=4-" gives 4, and sends the rest from there with
            // 206. Without Range it sends all 10 bytes with 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            ex.sendResponseHeaders(range == null ? 200 : 206, jar.length - from);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(jar, from, jar.length - from);
            }
        });
        server.start();
        try {
            HttpStore store = new HttpStore("http://127.0.0.1:" + server.getAddress().getPort() + "/upd", null, null, 7, 5000);
            // The item carries name, CRC32, size 10 and mtime 1000.
            store.fetch(new UpdateItem("app.jar", crc(jar), jar.length, 1000), dest, null, "1/1");
            // The request must ask from byte 4, the length already on disk. The file must end up
            // as all 10 bytes, not just the 6-byte tail or a fresh copy.
            assertEquals("bytes=4-", asked.get());
            assertArrayEquals(jar, Files.readAllBytes(dest.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void requestSubmittedBeforeTheWorkerWaitsIsRun(@TempDir Path tmp) throws Exception {
        Path store = Files.createDirectories(tmp.resolve("store"));
        File app = Files.createDirectories(tmp.resolve("app")).toFile();
        // An empty list means the store offers no files, so the run ends with nothing to do.
        byte[] list = "<list/>".getBytes(StandardCharsets.UTF_8);
        Files.write(store.resolve("list.xml"), list);
        Files.write(store.resolve("list.crc"), (crc(list) + " " + list.length + " 1000").getBytes(StandardCharsets.UTF_8));
        UpdateWorker worker = new UpdateWorker(null);
        Result result = new Result();
        // No thread runs the worker yet, so the worker must hold this request until run starts.
        assertTrue(worker.submit(new UpdateRequest(new FileStore(store.toFile()), new RetryPolicy(1), app, new File(app, "update"), result)));
        Thread thread = new Thread(worker, "Updater");
        thread.start();
        try {
            assertEquals("nothing", result.done.get(10, TimeUnit.SECONDS));
        } finally {
            thread.interrupt();
        }
    }
}
