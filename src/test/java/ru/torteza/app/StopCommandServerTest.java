package ru.torteza.app;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StopCommandServerTest {

    @BeforeAll
    static void freePort() throws Exception {
        // The port is read once when StopCommandServer is loaded, so it is chosen before that.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("app.port", Integer.toString(s.getLocalPort()));
        }
    }

    @Test
    void stopCommandResetsRunningApplicationAndPortIsHeldOnce() throws Exception {
        CountDownLatch reset = new CountDownLatch(1);
        TaskLifecycle app = new TaskLifecycle() {
            @Override public void start2() {}
            @Override public void stop() {}
            @Override public void reset() { reset.countDown(); }
        };
        new StopCommandServer(app);
        // A second copy cannot claim the same port.
        assertThrows(ApplicationException.class, () -> new StopCommandServer(null));

        StopCommandServer.sendStopCommand();
        assertTrue(reset.await(5, TimeUnit.SECONDS), "the running application was not reset");
    }
}
