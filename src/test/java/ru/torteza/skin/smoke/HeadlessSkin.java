package ru.torteza.skin.smoke;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;

import org.syvovio.gui.XMLGuiConfig;
import org.syvovio.gui.util.CustomClassStorage;

import ru.torteza.app.context.AppContext;
import ru.torteza.cash.Sum;
import ru.torteza.gui.component.ImagePanel;
import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.hardware.device.scanner.ScannerBase;
import ru.torteza.hardware.device.scanner.VoidScanner;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.skin.smoke.content.universal.BaseScreen;
import ru.torteza.skin.smoke.factory.SmokeComponentFactory;
import ru.torteza.skin.smoke.locale.MessageBundles;

/** The skin's layouts, classes, texts and factory as the kiosk's start sets them, for screens built headless. */
public final class HeadlessSkin {

    private HeadlessSkin() {
    }

    public static void install() throws Exception {
        XMLGuiConfig.setJarSource("/ru/torteza/skin/smoke/resources/");
        CustomClassStorage.getInstance().addClass("ClickButton", ClickButton.class);
        CustomClassStorage.getInstance().addClass("ImagePanel", ImagePanel.class);
        MessageBundles.setLocale(new Locale("ru"));
        // The skin's factory without loadPreferences, which sizes fonts to a screen.
        Field factory = ComponentFactory.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, new SmokeComponentFactory());
        // The screen size the skin scales to, which a headless run cannot ask the display for.
        Field size = ScreenUtil.class.getDeclaredField("defaultDimension");
        size.setAccessible(true);
        size.set(null, new Dimension(1280, 1024));
        ScannerBase.setInstance(new VoidScanner(null));
    }

    /** install() with the terminal's folder at home; gives the folder it replaces, for remove(String). */
    public static String install(Path home) throws Exception {
        String terminalDir = System.setProperty("terminal.dir", home.toString());
        install();
        return terminalDir;
    }

    /** remove() and the terminal's folder given back. */
    public static void remove(String terminalDir) throws Exception {
        remove();
        restore("terminal.dir", terminalDir);
    }

    /** Gives a system property back its earlier value (null: none). */
    public static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** Takes the skin's factory away again, for the tests that follow. */
    public static void remove() throws Exception {
        Field factory = ComponentFactory.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
    }

    /** A context that keeps each screen a module shows on it. */
    public static AppContext recordingContext(List<Object> shown) {
        return (AppContext) Proxy.newProxyInstance(HeadlessSkin.class.getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> {
                    if ("showScreen".equals(m.getName())) {
                        shown.add(a[0]);
                    }
                    return null;
                });
    }

    /** A menu item of the service with no commission. */
    public static MenuItem freeItem(Service service) {
        Commission commission = new Commission(1);
        commission.setMin(new Sum(0));
        commission.setMax(new Sum(0));
        commission.setFixedValue(new Sum(0));
        MenuItem item = new MenuItem();
        item.setService(service);
        item.setCommission(commission);
        return item;
    }

    /** Types the keys on the screen and presses its Next; gives what Next hands on under the field's id. */
    public static Object typeAndNext(CommonScreen screen, String id, String keys) throws Exception {
        Map<String, Object> sent = new HashMap<>();
        screen.setListener(new ScreenAdapter() {
            @Override
            public void onAction(String action, Map<String, Object> data, Runnable cancel) {
                sent.put(action, data.get(id));
            }
        });
        for (char c : keys.toCharArray()) {
            screen.getKeyboardListener().onKeyPress(c);
        }
        nextButton(screen).doClick();
        return sent.get("Next");
    }

    /** The screen's Next button (BaseScreen's headerButton). */
    public static JButton nextButton(CommonScreen screen) throws Exception {
        Field header = BaseScreen.class.getDeclaredField("headerButton");
        header.setAccessible(true);
        return (JButton) header.get(screen);
    }
}
