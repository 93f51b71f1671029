package ru.torteza.hardware.crd.stub.driver;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * The kiosk's stop interrupts the card reader stand-in's driver thread: it ends whether or not its
 * window's toolkit came up (without a display or GTK it never does).
 */
class DriverStopTest {

    @Test
    void theStopEndsTheDriverThread() throws Exception {
        Driver driver = new Driver(null, null, Logger.getLogger("crd"));
        Thread thread = new Thread(() -> {
            try {
                driver.runLoop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        Thread.sleep(300);
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
