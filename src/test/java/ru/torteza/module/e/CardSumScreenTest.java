/*
 * Installs a headless skin in a temporary home and prepares a card payment module by hand and
 * through reflection. It then opens the module's numeric screen and drives it with the skin's
 * typing helper.
 */
package ru.torteza.module.e;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.cash.Sum;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * The card payment without a sum: its sum screen, built in code, shows on the skin's number
 * screen, takes a sum and hands it on with Next.
 */
class CardSumScreenTest {

    @Test
    void sumScreenIsBuiltAndTakesASum(@TempDir Path home) throws Exception {
        // The skin is removed in finally, so the last assertion runs after clean-up, on the value
        // already captured.
        String terminalDir = HeadlessSkin.install(home);
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        List<Object> shown = new ArrayList<>();
        // Objects the module shows land in this list, which is how the sum screen is reached.
        AppContext ctx = HeadlessSkin.recordingContext(shown);
        Service service = new Service(1001);
        // Sum limits of 1 to 15000 leave room for the 150 typed below.
        service.setMinSum(new Sum(1));
        service.setMaxSum(new Sum(15000));
        MenuItem item = HeadlessSkin.freeItem(service);
        Session.getInstance().getPack().setService(service);
        Environment env = new Environment();
        env.setMenuItem(item);
        env.setLocale(new Locale("ru"));
        env.setAllowedNotes(new HashSet<>());
        env.setAllowedCoins(new HashSet<>());
        CardPaymentModule module = new CardPaymentModule(ctx);
        module.environment = env;
        // The module's private inputData is set to an empty map by reflection before the private
        // showNumericScreen is invoked the same way.
        Field input = CardPaymentModule.class.getDeclaredField("inputData");
        input.setAccessible(true);
        input.set(module, new HashMap<String, Object>());
        Object sent;
        try {
            Method show = CardPaymentModule.class.getDeclaredMethod("showNumericScreen");
            show.setAccessible(true);
            show.invoke(module);
            assertEquals(1, shown.size(), "the sum screen is shown, the payment not cancelled");
            // The shown object wraps the sum screen in its private screen field, read here by
            // reflection.
            Field inner = KeyboardFocusContentScreen.class.getDeclaredField("screen");
            inner.setAccessible(true);
            CommonScreen screen = (CommonScreen) inner.get(shown.get(0));
            // Types 150 into the sum field, presses Next and returns what was passed on.
            sent = HeadlessSkin.typeAndNext(screen, "sum", "150");
        } finally {
            HeadlessSkin.remove(terminalDir);
        }
        assertEquals("150", ((InputElement) sent).getValue());
    }
}
