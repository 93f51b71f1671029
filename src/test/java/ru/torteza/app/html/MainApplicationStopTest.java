package ru.torteza.app.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The stop: after reset the worker pools that start() and the HTML controller set going (the
 * update checker's scheduler, the session timer) end, so the process can end by itself.
 */
class MainApplicationStopTest {

    @Test
    void resetEndsTheWorkerPools() throws Exception {
        Set<Thread> before = workers();
        MainApplication app = new MainApplication(true);
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(() -> { }, 0, 1, TimeUnit.SECONDS); // as start() schedules the update checker
        set(app, "scheduler", scheduler);
        set(app, "controller", new MainController(null, null, null, null, null, null, true));

        app.reset();

        long end = System.currentTimeMillis() + 5000;
        while (!workers().equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(before, workers());
    }

    private static Set<Thread> workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon() && t.isAlive())
                .collect(Collectors.toSet());
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = MainApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
