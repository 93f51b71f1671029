package keysrv;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the key server, the outside enrolment service that hands a point its keys (not here).
 * It takes {@code keyclient.KeyClient}'s form POST (type=point, login, password, request = the point's
 * public key, hwcode) on any path of 127.0.0.1:{@code port}, checks the login and password against the
 * {@code user.<login>=<password>} lines of its settings, keeps the point's public key as
 * {@code <keys.dir>/<login>_public.key} and answers Result-Code 0 with four lines from its settings: the
 * payment server's address ({@code server}), {@code http-port}, {@code https-port} and public key
 * ({@code server-key}, Base64 on one line). Any other request is answered with {@code refuse.code} alone.
 * Start: {@code keysrv.Server [settings]} (default stubs/keysrv/keysrv.properties).
 */
public class Server {

    private static final Logger log = Logger.getLogger("keysrv");

    private final Properties settings;
    private final HttpServer http;

    public Server(Properties settings) throws IOException {
        this.settings = settings;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port", "0"))), 0);
        http.createContext("/", this::answer);
    }

    /** Starts serving; gives the port it listens on. */
    public int start() {
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String login = form.get("login");
        String password = login == null ? null : settings.getProperty("user." + login);
        byte[] body = new byte[0];
        String code = "0";
        if (!"point".equals(form.get("type")) || password == null || !password.equals(form.get("password"))
                || form.get("request") == null || form.get("request").isEmpty()) {
            code = settings.getProperty("refuse.code", "1");
            log.info("refused: type=" + form.get("type") + ", login=" + login);
        } else {
            Path keys = Paths.get(settings.getProperty("keys.dir", "target/keysrv-keys"));
            Files.createDirectories(keys);
            Path kept = keys.resolve(login + "_public.key");
            Files.write(kept, form.get("request").getBytes(StandardCharsets.UTF_8));
            log.info("point " + login + " (hwcode " + form.get("hwcode") + "): public key kept in " + kept);
            body = String.join("\n", settings.getProperty("server"), settings.getProperty("http-port"),
                    settings.getProperty("https-port"), settings.getProperty("server-key")).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Result-Code", code);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(args.length > 0 ? args[0] : "stubs/keysrv/keysrv.properties"))) {
            settings.load(r);
        }
        log.info("key server on 127.0.0.1:" + new Server(settings).start());
    }
}
