/*
 * Starts the daemon from a YAML configuration for an emulated card dispenser and checks that the
 * HTTP status route answers with the card type from that file.
 */
package pro.obvarel.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaemonDispenserTest {

    @TempDir
    Path data;

    @Test
    void dispenserConfigBuildsTheMachineAndServesItsStatus() throws Exception {
        Path yml = data.resolve("dispenser.yml");
        // One device on COM9 with a transport card type and an emulator of three cards and one
        // scripted case, alongside main and reject capacities and dispensing settings.
        Files.writeString(yml, "type: emulator\n"
                + "capacity: {main: 100, reject: 10}\n"
                + "dispensing: {userExtractDurationSec: 5, timeoutAction: Capture}\n"
                + "devices:\n"
                + "- port: COM9\n"
                + "  cardType: {type: transport}\n"
                + "  emulator: {cardCount: 3, testCases: [{pauseSec: 0, barcode: '123', states: []}]}\n");
        Properties config = new Properties();
        config.setProperty("http.port", "0");
        config.setProperty("data.dir", data.toString());
        config.setProperty("dispenser.config", yml.toString());
        // Daemon.start builds the dispenser from dispenser.config, and getPort then gives the port
        // chosen for http.port 0.
        Daemon daemon = Daemon.start(config);
        try {
            HttpResponse<String> status = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + daemon.getPort() + "/obvarel/local/card-dispenser/status")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, status.statusCode(), status.body());
            // The body must name the card type from the YAML, which shows the status comes from
            // the machine built from that file.
            assertTrue(status.body().contains("transport"), status.body());
        } finally {
            // This runs in finally, so a failed assertion still stops the server.
            daemon.stop();
        }
    }
}
