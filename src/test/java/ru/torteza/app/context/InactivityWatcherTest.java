/*
 * Builds a module store holding one module with inactivity timeout 1, a proxy AppContext that
 * records every intent opened on it, and a watcher over both. The test calls the watcher's run
 * directly twice: once right after a user action and once after sleeping 1.1 seconds. Each run is
 * followed by an empty invokeAndWait so that work queued on the AWT event thread is done before
 * the cancel count is checked.
 */
package ru.torteza.app.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.EventQueue;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.torteza.action.Action2;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleStore;

/**
 * J12: when nobody touches the screen for the open module's timeout, the module is cancelled with
 * the intent that takes the kiosk back to its home screen; while the customer acts, nothing happens.
 */
class InactivityWatcherTest {

    @Test
    void idleModuleIsCancelledTowardsTheHomeScreen(@TempDir Path dir) throws Exception {
        // Set only when no earlier test has set it, so a terminal directory already in use by the
        // JVM is kept.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", dir.toString()); // the session the watcher reads
        }
        List<Action2> opened = new ArrayList<>();
        AppContext context = (AppContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppContext.class}, (p, m, a) -> {
                    // Only openIntent is recorded; every call on the proxy returns null.
                    if (m.getName().equals("openIntent")) {
                        opened.add((Action2) a[0]);
                    }
                    return null;
                });
        List<Action2> cancels = new ArrayList<>();
        Module screen = new Module() {
            @Override public int getType() { return Module.TYPE_2; }
            @Override public int getInactivityTimeout() { return 1; }
            // cancel records the intent and then executes it; executing it is what reaches the
            // context's openIntent, so the test can check that both sides saw the same object.
            @Override public void cancel(Action2 action) {
                cancels.add(action);
                action.execute();
            }
        };
        ModuleStore store = new ModuleStore();
        store.openModule(screen);
        InactivityWatcher watcher = new InactivityWatcher(context, store);

        // Marks a user action now, so the first run finds the module still in use and cancels
        // nothing.
        UserAction.getInstance().update();
        watcher.run();
        EventQueue.invokeAndWait(() -> { });
        assertEquals(0, cancels.size(), "the customer has just acted");

        // The test relies on 1100 ms being past the module's timeout of 1.
        Thread.sleep(1100);
        watcher.run();
        EventQueue.invokeAndWait(() -> { });
        assertEquals(1, cancels.size());
        // The intent given to cancel must be the very instance opened on the context, and its type
        // the default one.
        assertSame(cancels.get(0), opened.get(0));
        assertEquals(Action2.TYPE_DEFAULT, opened.get(0).getType());
    }
}
