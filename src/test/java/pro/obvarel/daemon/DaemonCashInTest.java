/*
 * Checks that Daemon.start fails with CreatingException when the cash-in settings name a type no
 * driver factory knows, and that the message depends on whether the device is active.
 */
package pro.obvarel.daemon;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.hdw.CreatingException;

class DaemonCashInTest {

    @TempDir
    Path data;

    /**
     * Each call makes its own subfolder, so the two starts in one test share no data directory;
     * port 0 lets the system pick a free port.
     */
    private Properties config(String cashIn) throws Exception {
        Path dir = Files.createTempDirectory(data, "point");
        Path file = dir.resolve("cashin.properties");
        Files.writeString(file, cashIn);
        Properties config = new Properties();
        config.setProperty("http.port", "0");
        config.setProperty("data.dir", dir.toString());
        config.setProperty("cashin.config", file.toString());
        return config;
    }

    @Test
    void cashInSettingsChooseTheDriverFactoryByType() throws Exception {
        CreatingException unknown = assertThrows(CreatingException.class,
                () -> Daemon.start(config("type=nosuchacceptor\nport=COM7\n")));
        assertTrue(unknown.getMessage().contains("nosuchacceptor"), unknown.getMessage());

        // With active=false the start still fails, but the message reports the device as not
        // active.
        CreatingException inactive = assertThrows(CreatingException.class,
                () -> Daemon.start(config("type=nosuchacceptor\nactive=false\n")));
        assertTrue(inactive.getMessage().contains("not active"), inactive.getMessage());
    }
}
