/*
 * Runs the search module end to end on the headless skin. A menu of one group holding Search,
 * Mobile and Water is put into the reference manager, and the module is started on the Search
 * item. The test types "mo" on the search screen's keyboard listener, clicks the single visible
 * result button and then clicks Next. An AppListener proxy added to the app environment records
 * the argument of every open call, so the final check is that Mobile alone was opened. The old
 * system property values are kept and put back through HeadlessSkin.restore in the finally block.
 */
package ru.torteza.module.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.syvovio.gui.util.XmlguiImageStore;
import org.syvovio.gui.widgets.Panel;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.AppListener;
import ru.torteza.app.context.AppContext;
import ru.torteza.cash.Sum;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.hdw.dev.keyboard.StubKeyboardDevice;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.skin.smoke.HeadlessSkin;
import ru.torteza.skin.smoke.content.universal.SearchScreen;

/**
 * The service search with the repository's home (its srchprv form and keyboard sets): a typed name
 * finds the service, and Next on the chosen service opens it.
 */
class SearchProviderModuleTest {

    /**
     * Builds a menu item for a free service with the given code and name and a maximum sum of
     * 15000.
     */
    private static MenuItem item(int code, String name) {
        Service service = new Service(code);
        service.setCode(code);
        service.setName(name);
        service.setMaxSum(new Sum(15000));
        return HeadlessSkin.freeItem(service);
    }

    @Test
    void chosenServiceOpens(@TempDir Path data) throws Exception {
        // setProperty returns the previous value, which is saved here so it can be restored;
        // app.home points at the home directory relative to the working directory.
        String appHome = System.setProperty("app.home", Path.of("home").toAbsolutePath().toString());
        String terminalDir = System.setProperty("terminal.dir", data.toString());
        String formatter = System.setProperty("uni.formatter.default", "auto"); // as the kiosk's line gives it
        MenuItem search = item(7, "Search");
        MenuItem mobile = item(1001, "Mobile");
        ServiceType group = new ServiceType("group");
        group.setMenuItems(new MenuItem[] {search, mobile, item(1002, "Water")});
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[] {group});
        ReferenceManager.getInstance().setMenu(menu);
        HeadlessSkin.install();
        KeyboardDevice.setInstance(new StubKeyboardDevice());
        XmlguiImageStore.createInstance("smoke"); // as the skin's preferences make it
        List<Object> shown = new ArrayList<>();
        AppContext ctx = HeadlessSkin.recordingContext(shown);
        List<Object> opened = new ArrayList<>();
        AppEnvironment.getInstance().addListener((AppListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppListener.class}, (p, m, a) -> {
                    if ("open".equals(m.getName())) {
                        opened.add(a[0]);
                    }
                    // hashCode and equals are answered so that the environment can hold and
                    // compare the listener; equals is true only for the same proxy.
                    return "hashCode".equals(m.getName()) ? 0 : "equals".equals(m.getName()) ? p == a[0] : null;
                }));
        Environment env = new Environment();
        env.setMenuItem(search);
        env.setLocale(new Locale("ru"));
        env.setAllowedNotes(new HashSet<>());
        env.setAllowedCoins(new HashSet<>());
        SearchProviderModule module = new SearchProviderModule(ctx);
        try {
            module.start(env, null);
            // start shows exactly one screen through the recording context.
            assertEquals(1, shown.size());
            // The screen is private, so reflection reads it to reach its keyboard listener.
            Field field = SearchProviderModule.class.getDeclaredField("screen");
            field.setAccessible(true);
            SearchScreen screen = (SearchScreen) field.get(module);
            KeyboardListener keys = screen.getKeyboardListener();
            keys.onKeyPress('m');
            // Of the three names, only Mobile contains these two letters when case is ignored.
            keys.onKeyPress('o');

            field = SearchScreen.class.getDeclaredField("resultPanel");
            field.setAccessible(true);
            List<ClickButton> found = new ArrayList<>();
            // Hidden result buttons are skipped, so only the matches are counted.
            for (Component c : ((JPanel) ((Panel) field.get(screen)).getWidget()).getComponents()) {
                if (c instanceof ClickButton && c.isVisible()) {
                    found.add((ClickButton) c);
                }
            }
            assertEquals(1, found.size(), "Mobile is found");
            found.get(0).doClick();
            JButton next = HeadlessSkin.nextButton(screen);
            // Next is on once a result has been chosen.
            assertTrue(next.isEnabled());
            next.doClick();
        } finally {
            HeadlessSkin.remove();
            HeadlessSkin.restore("app.home", appHome);
            HeadlessSkin.restore("terminal.dir", terminalDir);
            HeadlessSkin.restore("uni.formatter.default", formatter);
        }
        // This check runs after cleanup, so the properties and the skin are already restored when
        // it runs.
        assertEquals(List.of(mobile), opened);
    }
}
