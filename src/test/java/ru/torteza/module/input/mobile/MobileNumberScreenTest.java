/*
 * Tests the mobile provider's number screen in a headless skin, using a temporary home that serves
 * as both app home and terminal directory. The first test writes a capacity file with three
 * operator ranges and sets a menu with operators 100 and 200. It waits for the ranges to load,
 * types numbers through the screen's keyboard listener, and checks the Next button and what the
 * context was asked to show. The second test sets a server-check default and checks that a typed
 * number reaches the provider's phoneNumber. Each test restores both properties and removes the
 * skin in finally.
 */
package ru.torteza.module.input.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.AppContext;
import ru.torteza.cash.Sum;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.module.input.Environment;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.HeadlessSkin;

/**
 * The mobile top-up's number field, built in code by MobileProvider, on the skin's number screen:
 * a short number leaves Next off, a number of the operator's range goes on to its confirmation.
 */
class MobileNumberScreenTest {

    /**
     * A free menu item for a mobile service whose id and code are both the given number, with a
     * minimum and maximum sum. Its SHOW_CONFIRM flag is set, and the first test relies on it when
     * it expects a confirmation screen after the number.
     */
    private static MenuItem mobile(int code) {
        Service service = new Service(code);
        service.setCode(code);
        service.setName("Op" + code);
        service.setProviderType(ProviderType.Mobile);
        service.setFlags(Service.SHOW_CONFIRM);
        service.setMinSum(new Sum(1));
        service.setMaxSum(new Sum(15000));
        return HeadlessSkin.freeItem(service);
    }

    /** Starts the provider for the item and gives back the number screen it shows. */
    private static CommonScreen numberScreen(MobileProvider provider, MenuItem item) throws Exception {
        Environment env = new Environment();
        env.setMenuItem(item);
        env.setLocale(new Locale("ru"));
        env.setAllowedNotes(new HashSet<>());
        env.setAllowedCoins(new HashSet<>());
        // Start builds the number screen; reflection then reads it from the private currentScreen
        // field.
        provider._start(env, null);
        Field current = MobileProvider.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        return (CommonScreen) current.get(provider);
    }

    private static void type(KeyboardListener keys, String digits) {
        // The field is cleared before each entry, so the second call in the first test replaces
        // 12345 instead of appending to it.
        keys.onClear();
        for (char c : digits.toCharArray()) {
            keys.onKeyPress(c);
        }
    }

    @Test
    void numberGoesToItsOperatorAndAShortOneIsRefused(@TempDir Path home) throws Exception {
        String appHome = System.setProperty("app.home", home.toString());
        String terminalDir = System.setProperty("terminal.dir", home.toString());
        // One ten-digit capacity with three ranges: 9000000000 to 9099999999 for 100, 9100000000
        // to 9199999999 for 200, and 9200000000 to 9299999999 for 300. Operator 300 is not put in
        // the menu.
        Files.writeString(home.resolve("capacity.xml"), "<capacities><capacity mask=\"(###) ###-##-##\" lenght=\"10\">"
                + "<i p=\"100\" f=\"9000000000\" t=\"9099999999\"/><i p=\"200\" f=\"9100000000\" t=\"9199999999\"/>"
                + "<i p=\"300\" f=\"9200000000\" t=\"9299999999\"/></capacity></capacities>");
        MenuItem item = mobile(100);
        ServiceType group = new ServiceType("mobile");
        group.setMenuItems(new MenuItem[] {item, mobile(200)});
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[] {group});
        // The shared reference manager gets the menu with operators 100 and 200 before the
        // provider is created.
        ReferenceManager.getInstance().setMenu(menu);
        HeadlessSkin.install();
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        List<Object> screens = new ArrayList<>();
        List<Object> dialogs = new ArrayList<>();
        // showScreen and showDialog calls are recorded by their first argument in separate lists.
        // Every other call returns null.
        AppContext ctx = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> {
                    if ("showScreen".equals(m.getName())) {
                        screens.add(a[0]);
                    } else if ("showDialog".equals(m.getName())) {
                        dialogs.add(a[0]);
                    }
                    return null;
                });
        MobileProvider provider = new MobileProvider(ctx);
        try {
            // The loop polls every 50 ms until a number in operator 100's range resolves, giving
            // up after five seconds. After a timeout the assertions below fail instead of hanging.
            long end = System.currentTimeMillis() + 5000; // the ranges load on a thread of their own
            while (MobileCapacities.getInstance().findProvider("9012345678") == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            CommonScreen screen = numberScreen(provider, item);
            JButton next = HeadlessSkin.nextButton(screen);

            // Five digits are fewer than the ten the capacity requires, so Next stays disabled.
            type(screen.getKeyboardListener(), "12345");
            assertFalse(next.isEnabled(), "12345 is refused");

            // 9012345678 lies in operator 100's range, the item's own operator. So Next is
            // enabled, and the click stores the number and leads to a second screen with no
            // dialog.
            type(screen.getKeyboardListener(), "9012345678");
            assertTrue(next.isEnabled());
            next.doClick();
            assertEquals("9012345678", provider.phoneNumber);
            assertEquals(2, screens.size(), "the number screen, then the confirmation");
            assertEquals(List.of(), dialogs);

        } finally {
            HeadlessSkin.remove();
            HeadlessSkin.restore("app.home", appHome);
            HeadlessSkin.restore("terminal.dir", terminalDir);
        }
    }

    @Test
    void withTheServerCheckingTheNumberTheEnteredNumberGoesOn(@TempDir Path home) throws Exception {
        String appHome = System.setProperty("app.home", home.toString());
        String terminalDir = System.setProperty("terminal.dir", home.toString());
        // AppDefaults keeps its defaults in a private Properties field. The server-check key is
        // written into it directly and removed in finally, so the setting does not carry over into
        // later tests.
        Field field = AppDefaults.class.getDeclaredField("defaults");
        field.setAccessible(true);
        Properties defaults = (Properties) field.get(AppDefaults.getInstance());
        defaults.setProperty("provider.mobile.bdpn.server", "1");
        HeadlessSkin.install();
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        AppContext ctx = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> null);
        try {
            MobileProvider provider = new MobileProvider(ctx);
            CommonScreen screen = numberScreen(provider, mobile(100));
            type(screen.getKeyboardListener(), "9012345678");
            HeadlessSkin.nextButton(screen).doClick();
            assertEquals("9012345678", provider.phoneNumber);
        } finally {
            defaults.remove("provider.mobile.bdpn.server");
            HeadlessSkin.remove();
            HeadlessSkin.restore("app.home", appHome);
            HeadlessSkin.restore("terminal.dir", terminalDir);
        }
    }
}
