/*
 * Checks the command-line entry point. A shutdown argument must reach a StopCommandServer already
 * listening on the port and reset the application behind it. An unknown argument must only log the
 * usage lines and start no NetworkCommandListener thread. The port comes from the app.port system
 * property, which is set to a free port before any test runs.
 */
package ru.torteza.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainTest {

    @BeforeAll
    static void freePort() throws Exception {
        // The port is read once when StopCommandServer is loaded, so it is chosen before that.
        try (ServerSocket s = new ServerSocket(0)) {
            // Opening a server socket on port 0 yields a port the OS reports as free; the socket
            // is closed when the try ends, leaving the port for StopCommandServer to claim.
            System.setProperty("app.port", Integer.toString(s.getLocalPort()));
        }
    }

    @Test
    void shutdownResetsTheRunningApplication() throws Exception {
        CountDownLatch reset = new CountDownLatch(1);
        TaskLifecycle app = new TaskLifecycle() {
            @Override public void start() {}
            @Override public void stop() {}
            @Override public void reset() { reset.countDown(); }
        };
        // This instance holds the port and is the one the later shutdown command reaches; its
        // reset counts the latch down.
        new StopCommandServer(app);
        // A second copy cannot claim the same port.
        assertThrows(ApplicationException.class, () -> new StopCommandServer(null));

        // The reset happens on the listener's thread, so the latch waits up to five seconds for
        // it.
        Main.main(new String[] {"shutdown"});
        assertTrue(reset.await(5, TimeUnit.SECONDS), "the running application was not reset");
    }

    @Test
    void unknownArgumentLogsTheUsageAndStartsNothing() {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("start").addAppender(appender);
        // Counted before main runs, so a listener thread left by the other test does not spoil the
        // comparison.
        long listeners = stopListeners();
        try {
            Main.main(new String[] {"foo"});
        } finally {
            // Removed in finally so this writer stops collecting log output for later tests, even
            // if main throws.
            Logger.getLogger("start").removeAppender(appender);
        }
        assertTrue(log.toString().contains("TerminalDaemon.jar shutdown"), log.toString());
        assertTrue(log.toString().contains("TerminalDaemon.jar scan"), log.toString());
        assertEquals(listeners, stopListeners(), "a stop server was started");
    }

    /**
     * Counts live threads named NetworkCommandListener, which the test takes as the sign that a
     * stop server was started.
     */
    private static long stopListeners() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("NetworkCommandListener")).count();
    }
}
