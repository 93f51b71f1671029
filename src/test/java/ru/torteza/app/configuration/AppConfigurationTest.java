package ru.torteza.app.configuration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The configurator's save writes back what the terminal's configuration.xml held: the POS
 * terminal module (or the gift module) saved by one save is read by the next load (kiosk or
 * configurator), so a second save still holds it.
 */
class AppConfigurationTest {

    private static AppConfiguration load() throws Exception {
        Constructor<AppConfiguration> c = AppConfiguration.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    void posModuleSurvivesSaveAndLoad() throws Exception {
        assertSurvives("<pos-module type=\"Sagem\" port=\"/dev/ttyS3\"/>");
    }

    /** An internal gift module has no cost field, so it is saved without cost. */
    @Test
    void giftModuleWithoutCostSurvivesSaveAndLoad() throws Exception {
        assertSurvives("<present-module type=\"InternalModule\"/>");
    }

    /** A USB card reader keeps its vendor, product and serial number over a reload. */
    @Test
    void usbCardReaderSurvivesSaveAndLoad() throws Exception {
        assertSurvives("<card-reader driver=\"Reader\" port=\"/dev/usb/lp0\" vendor=\"1234\" product=\"5678\" serial-no=\"SN1\"/>");
    }

    private static void assertSurvives(String element) throws Exception {
        Path home = Files.createTempDirectory("conf");
        Path file = home.resolve("configuration.xml");
        Files.write(file, ("<configuration>" + element + "</configuration>").getBytes(StandardCharsets.UTF_8));
        String old = System.getProperty("app.home");
        System.setProperty("app.home", home.toString());
        try {
            load().saveConfiguration();
            load().saveConfiguration();
            String saved = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            assertTrue(saved.contains(element), saved);
        } finally {
            if (old == null) System.clearProperty("app.home"); else System.setProperty("app.home", old);
        }
    }
}
