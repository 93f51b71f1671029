package pro.obvarel.daemon;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pro.obvarel.daemon.web.core.docreader.DocumentReaderHandler;
import pro.obvarel.daemon.web.core.emulator.EmulatorHandler;
import pro.obvarel.daemon.webserver.RequestContext;
import pro.obvarel.daemon.webserver.WebServer;

import ru.torteza.hardware.scanner.TortezaDocScanner;

/**
 * Starts the daemon: reads its settings (a properties file, the first argument, default
 * daemon.properties), creates its services and devices, and serves the local HTTP API.
 */
public class Daemon {

    private static final Logger LOG = LoggerFactory.getLogger(Daemon.class);

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "daemon.properties")) {
            config.load(in);
        }
        start(config);
    }

    /**
     * Settings: http.host (default 127.0.0.1), http.port (default 8089).
     */
    public static WebServer start(Properties config) throws IOException, InterruptedException {
        RequestContext context = new RequestContext();
        WebServer server = new WebServer(context, new InetSocketAddress(
                config.getProperty("http.host", "127.0.0.1"),
                Integer.parseInt(config.getProperty("http.port", "8089"))));
        server.route("/obvarel/local/emulator/barcode", new EmulatorHandler(context));
        server.route("/obvarel/local/emulator/card", new EmulatorHandler(context));
        server.route("/obvarel/local/reader/", new DocumentReaderHandler(context, new TortezaDocScanner()));
        server.start();
        LOG.info("Daemon started");
        return server;
    }
}
