/*
 * Builds the snack sale's sum screen headlessly. The parts are a menu item for service 3001, a
 * SnackSaleModule whose private selectedSnack is set by reflection, the description from
 * createSSD, and the screen from CommonScreenStore initialised with that description. Keys reach
 * the screen's keyboard listener on the event thread, and the money state arrives through
 * updateSums. The listener records each action with the count field's value, then cancels it. The
 * Next button's enabled state is checked after each step, and the sent list is compared only after
 * the finally block has removed the skin.
 */
package ru.torteza.module.input.snack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.cash.Sum;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.skin.smoke.HeadlessSkin;

import snack.machine.model.Snack;

/**
 * The snack sale's count screen, described by SnackSaleModule and built by the skin as the payment
 * module's sum screen: a count out of 1..stock, or too little money, leaves Next off; a valid count is
 * sent as Edit and Next.
 */
class SnackCountScreenTest {

    /** Types on the event thread, as the keyboard does, and waits for what that queues. */
    private static void type(KeyboardListener keys, char digit) throws Exception {
        // onClear runs before each key, so every call replaces the count instead of appending a
        // digit to it.
        EventQueue.invokeAndWait(() -> {
            keys.onClear();
            keys.onKeyPress(digit);
        });
        EventQueue.invokeAndWait(() -> { });
    }

    @Test
    void countScreenSendsTheCountWithinTheStock(@TempDir Path home) throws Exception {
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", home.toString()); // the session's file
        }
        HeadlessSkin.install();
        // A stub keyboard device is installed before any screen is built.
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        Service service = new Service(3001);
        service.setMinSum(new Sum(1));
        service.setMaxSum(new Sum(15000));
        MenuItem item = HeadlessSkin.freeItem(service);
        Environment env = new Environment();
        env.setMenuItem(item);
        env.setLocale(new Locale("ru"));
        env.setAllowedNotes(new HashSet<>());
        env.setAllowedCoins(new HashSet<>());
        SnackSaleModule module = new SnackSaleModule(HeadlessSkin.recordingContext(new ArrayList<>()));
        // selectedSnack is private, so reflection puts the snack in place: id 1, price 100.0 and
        // stock 5, which makes 1 to 5 the accepted counts.
        Field selected = SnackSaleModule.class.getDeclaredField("selectedSnack");
        selected.setAccessible(true);
        selected.set(module, new Snack(1, "Bar", 100.0, 5));
        List<String> sent = new ArrayList<>();
        try {
            SumScreenDescription ssd = module.createSSD(env);
            CommonSumScreen screen = (CommonSumScreen) CommonScreenStore.getSumScreen(ssd, item, true);
            screen.init(ssd, InputScreenHelper.createScreenInit(env, new HashMap<>(), service, item.getCommission()));
            screen.setListener(new ScreenAdapter() {
                @Override
                public void onAction(String action, Map<String, Object> data, Runnable cancel) {
                    // Each action is recorded as its name and the count value, for example "Edit
                    // 2".
                    sent.add(action + " " + ((InputElement) data.get("count")).getValue());
                    cancel.run();
                }
            });
            JButton next = HeadlessSkin.nextButton(screen);

            type(screen.getKeyboardListener(), '0');
            assertFalse(next.isEnabled(), "0 is refused");
            type(screen.getKeyboardListener(), '6');
            assertFalse(next.isEnabled(), "6 is over the stock");
            type(screen.getKeyboardListener(), '2');
            // The count 2 is in range, but Next stays off until updateSums reports that the money
            // allows it.
            assertFalse(next.isEnabled(), "the module cannot pay yet");
            Sum none = new Sum();
            // The eighth argument is the one the test flips: true here enables Next, and false
            // further down disables it for the same count.
            screen.updateSums(none, none, none, none, none, null, none, true, true, false);
            assertTrue(next.isEnabled());
            type(screen.getKeyboardListener(), '6');
            assertFalse(next.isEnabled(), "6 is over the stock, though the money was enough");
            type(screen.getKeyboardListener(), '2');
            // The same count 2 with the eighth argument false, so Next goes off again.
            screen.updateSums(none, none, none, none, none, null, none, false, true, false);
            assertFalse(next.isEnabled(), "too little money for 2");
            screen.updateSums(none, none, none, none, none, null, none, true, true, false);
            next.doClick();
        } finally {
            HeadlessSkin.remove();
        }
        // Three entries: the count 2 is sent as Edit each of the two times it is typed, and once
        // as Next on the click; the refused 0 and 6 send nothing.
        assertEquals(List.of("Edit 2", "Edit 2", "Next 2"), sent);
    }
}
