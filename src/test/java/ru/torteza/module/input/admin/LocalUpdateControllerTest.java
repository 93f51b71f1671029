/*
 * Swaps the static component factory for a proxy that records the text passed to each createDialog
 * call. It feeds two exceptions to the local update listener, then compares the recorded texts
 * with the localized pattern formatted with each message, in order.
 */
package ru.torteza.module.input.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import i18n.LocalizedMessages;
import ru.torteza.gui.GuiContext;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;

/** A failed local update shows the update error text with the exception's message in it. */
class LocalUpdateControllerTest {

    private final List<Object> texts = new ArrayList<>();

    /**
     * Writes the static factory field through reflection; the after-each hook resets it to null so
     * later tests do not see the proxy.
     */
    private void factory(Object value) throws Exception {
        Field factory = ComponentFactory.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, value);
    }

    @AfterEach
    void clear() throws Exception {
        factory(null);
    }

    @Test
    void errorAndFatalErrorShowTheFormattedText() throws Exception {
        factory(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AbstractComponentFactory.class},
                (p, m, a) -> {
                    if ("createDialog".equals(m.getName())) {
                        texts.add(a[1]);
                    }
                    return null;
                }));
        GuiContext gui = (GuiContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GuiContext.class}, (p, m, a) -> null);
        Locale ru = new Locale("ru");
        // The listener is an inner class, so it is created on a controller instance.
        LocalUpdateController.LocalUpdateListener listener = new LocalUpdateController(gui, null, ru).new LocalUpdateListener();
        listener.onError(new Exception("no list.xml"), null);
        listener.onFatalError(new Exception("disk full"));
        // Lets queued Swing events run first, so dialogs created there are recorded before the
        // assertion.
        EventQueue.invokeAndWait(() -> { });

        String text = LocalizedMessages.get("Provider.admin.update.error.local", ru);
        assertEquals(List.of(MessageFormat.format(text, "no list.xml"), MessageFormat.format(text, "disk full")), texts);
    }
}
