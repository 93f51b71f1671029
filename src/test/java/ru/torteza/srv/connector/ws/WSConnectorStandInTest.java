/*
 * Runs the kiosk's sync task, ServerSyncTask, with a WSConnector against a paysrv Server started
 * on a free local port, with freshly generated key files. The ReferenceManager singleton is first
 * reset to version 0 with no menu, and one event is queued. The test then polls until the queue is
 * empty and the reference version reaches 5, the version the server is given. It is skipped unless
 * the hwdlogic native library is present under target/native.
 */
package ru.torteza.srv.connector.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import paysrv.Server;
import ru.torteza.application.ServerSyncTask;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.command.CommandStore;
import ru.torteza.keyclient.KeyUtils;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.point.TransportType;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ConnectorConfiguration2;
import ru.torteza.srv.connector.ConnectorType;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.queue.QueueStore;

/**
 * The kiosk's sync pass through the SOAP connector against the payment server stand-in
 * (stubs/paysrv) on a free port: the stand-in's references replace the point's, and a queued event
 * reaches it and leaves the queue. The package header reads the hardware id (hwdlogic stand-in).
 */
class WSConnectorStandInTest {

    @Test
    void syncPassGetsTheReferencesAndSendsTheQueue(@TempDir Path dir) throws Exception {
        // System.mapLibraryName gives the platform's file name for the library, and assumeTrue
        // skips the test instead of failing it when the file is absent.
        assumeTrue(new File("target/native", System.mapLibraryName("hwdlogic")).isFile());
        // terminal.dir is set only when it is unset, and it is left in place afterwards.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", dir.toString());
        }
        ReferenceManager rm = ReferenceManager.getInstance();
        // Starting from version 0 with a null menu means the version and menu checked below can
        // only have come from the server.
        rm.setPointOptions(new PointOptions(100, 30, 1, false, new CashUnit[0], false, false, (short) 0, TransportType.Http));
        rm.setMenu(null);
        rm.setVersion(0);

        Properties settings = new Properties();
        // With port 0 the server picks its own port, which is read back through http.getAddress().
        settings.setProperty("port", "0");
        settings.setProperty("status", "9");
        // This value is the 5 that the polling loop and assertEquals wait for.
        settings.setProperty("referenceVersion", "5");
        settings.setProperty("data", new File("stubs/paysrv/data").getAbsolutePath());
        settings.setProperty("received", dir.resolve("received").toString());
        HttpServer http = new Server(null, settings).start();
        Thread sync = null;
        try {
            Map<String, String> params = new HashMap<>();
            params.put("point", "1");
            params.put("server", "127.0.0.1");
            params.put("port", String.valueOf(http.getAddress().getPort()));
            params.put("http-port", String.valueOf(http.getAddress().getPort()));
            params.put("scheme", "http");
            // Files.writeString returns the path it wrote, and its string form becomes the key
            // parameter.
            params.put("private-key", Files.writeString(dir.resolve("private.key"), KeyUtils.generateKeyPair().getPrivateKey()).toString());
            params.put("public-key", Files.writeString(dir.resolve("public.key"), KeyUtils.generateKeyPair().getPublicKey()).toString());
            WSConnector connector = new WSConnector(new ConnectorConfiguration2("ws", ConnectorType.WS, params),
                    new ProxyConfiguration(), () -> null);

            QueueStore queue = new QueueStore(dir.resolve("queue.obj").toString(), null);
            queue.addEvent(new Event(EventType.MoneyCollection, "test"));
            sync = new Thread(new ServerSyncTask(queue, new CommandStore(dir.resolve("commands.obj").toString()), connector));
            sync.start();
            // The thread waits 15 s after its start before the first pass.
            long end = System.currentTimeMillis() + 40000;
            // The loop stops once the queue is empty and the version is 5, or when the deadline
            // passes. The assertions after it then show which of the two conditions was not met.
            while ((queue.getEvents() != null || rm.getVersion() != 5) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals(5, rm.getVersion());
            assertEquals("Mobile", rm.getMenu().getTypes()[0].getMenuItems()[0].getService().getName());
            assertNull(queue.getEvents());
            // Only file names ending in "-events.xml" in the received folder are counted, and the
            // one queued event should give exactly one such file.
            String[] kept = dir.resolve("received").toFile().list((d, n) -> n.endsWith("-events.xml"));
            assertEquals(1, kept.length);
        } finally {
            // The sync thread is interrupted and joined for up to 5 s, and the server is stopped
            // with no delay, so neither keeps running into later tests.
            if (sync != null) {
                sync.interrupt();
                sync.join(5000);
            }
            http.stop(0);
        }
    }
}
