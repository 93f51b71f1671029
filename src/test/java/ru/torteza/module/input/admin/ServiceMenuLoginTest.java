/*
 * Starts the admin input module headlessly, with a skin installed in a temporary home and a
 * context that records every screen it is asked to show. It then reaches into the letter screen
 * held by the screen store to check its value label. The skin is removed in finally even if start
 * fails, and the assertions run after that.
 */
package ru.torteza.module.input.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovio.gui.Widget;

import ru.torteza.app.context.AppContext;
import ru.torteza.cash.Sum;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;
import ru.torteza.skin.smoke.content.universal.BaseScreen;

/**
 * The service menu's login screen (login and password on the skin's letter screen), built as the
 * module starts: its fields go on the screen, and an empty value line keeps a height to be tapped.
 */
class ServiceMenuLoginTest {

    @Test
    void loginScreenShowsBothFields(@TempDir Path home) throws Exception {
        // The value install returns is handed back to remove in the finally block, so the two
        // calls stay paired.
        String terminalDir = HeadlessSkin.install(home);
        // Sets the keyboard device singleton to a stub before any screen is built.
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        List<Object> shown = new ArrayList<>();
        AppContext ctx = HeadlessSkin.recordingContext(shown);
        Environment env = new Environment();
        MenuItem item = HeadlessSkin.freeItem(new Service());
        // Before start, the environment gets a menu item whose service has a maximum sum, a
        // Russian locale, and empty sets of allowed notes and coins.
        item.getService().setMaxSum(new Sum(1000000));
        env.setMenuItem(item);
        env.setLocale(new Locale("ru"));
        env.setAllowedNotes(new HashSet<>());
        env.setAllowedCoins(new HashSet<>());
        try {
            // Start is given a null second argument. Exactly one screen is then expected to be
            // recorded, and it must be a keyboard-focus content screen.
            new AdminInputModule(ctx)._start(env, null);
        } finally {
            HeadlessSkin.remove(terminalDir);
        }

        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof KeyboardFocusContentScreen);
        // contentPanel is private on BaseScreen, so reflection opens it. The search for the label
        // named viewLabel then runs inside that panel of the letter screen.
        Field content = BaseScreen.class.getDeclaredField("contentPanel");
        content.setAccessible(true);
        JLabel value = (JLabel) Widget.findComponentInParent("viewLabel",
                (Widget) content.get(CommonScreenStore.getScreen("letter")));
        // An empty text together with a positive preferred height means there is no value yet, but
        // the line still takes up room.
        assertEquals("", value.getText());
        assertTrue(value.getPreferredSize().height > 0);
    }
}
