/*
 * Builds a BaseScreen headless through HeadlessSkin, with a temp folder as the terminal folder. It
 * initialises the screen from an InputScreenHelper screen init for a commission-free service. It
 * then passes "en" to the screen's LanguageListener and reads the language back from
 * MessageBundles.
 */
package ru.torteza.skin.smoke.content.universal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;
import ru.torteza.skin.smoke.locale.MessageBundles;

/**
 * A language picked in a screen's header stays the screen's language.
 */
class BaseScreenTest {

    @Test
    void pickedLanguageStays(@TempDir Path home) throws Exception {
        // install returns the earlier terminal.dir value, and the finally block gives it back
        // through remove(String), even when the test fails.
        String terminalDir = HeadlessSkin.install(home);
        try {
            Service service = new Service(3001);
            MenuItem item = HeadlessSkin.freeItem(service);
            Environment env = new Environment();
            env.setMenuItem(item);
            env.setLocale(new Locale("ru"));
            BaseScreen screen = new BaseScreen("CalendarScreen");
            screen.init(new ScreenDescription(), InputScreenHelper.createScreenInit(env, new HashMap<>(), service, item.getCommission()));
            // LanguageListener is an inner class, so it is created on this screen instance with
            // screen.new.
            screen.new LanguageListener().accept("en");
            assertEquals("en", MessageBundles.getLocale().getLanguage());
        } finally {
            // The locale is read and set through static MessageBundles calls, so it is reset to ru
            // here to keep later tests from starting in "en".
            MessageBundles.setLocale(new Locale("ru"));
            HeadlessSkin.remove(terminalDir);
        }
    }
}
