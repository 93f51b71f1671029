/*
 * Checks that executing a MenuAction passes its menu item to open on the listeners registered with
 * the application environment.
 */
package ru.torteza.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.AppListener;
import ru.torteza.reference.menu.MenuItem;

class MenuActionTest {

    /** A menu action made for a menu item opens that item through the application environment. */
    @Test
    void executeOpensItsMenuItem() {
        MenuItem item = new MenuItem();
        List<Object> opened = new ArrayList<>();
        // A dynamic proxy implements AppListener and records only open calls that carry this same
        // item instance, so calls for other items are ignored.
        AppEnvironment.getInstance().addListener((AppListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppListener.class}, (p, m, a) -> {
                    if ("open".equals(m.getName()) && a[0] == item) {
                        opened.add(a[0]);
                    }
                    // Object methods reach the handler too: hashCode and equals are answered by
                    // identity so the proxy can sit in a listener collection, and every other call
                    // gets null.
                    return "hashCode".equals(m.getName()) ? 0 : "equals".equals(m.getName()) ? p == a[0] : null;
                }));
        new MenuAction(item).execute();
        assertEquals(List.of(item), opened);
    }
}
