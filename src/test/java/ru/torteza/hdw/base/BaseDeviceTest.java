/*
 * Checks that pauseWithJitter(300, 1) sleeps for at least its constant part; an empty anonymous
 * subclass of BaseDevice is enough to call it.
 */
package ru.torteza.hdw.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.DeviceId;

class BaseDeviceTest {

    @Test
    void jitteredPauseAlwaysWaitsTheConstantPart() throws Exception {
        BaseDevice device = new BaseDevice(new DeviceId((short) 1, "test"), "", LoggerFactory.getLogger("test")) {
        };
        long start = System.nanoTime();
        device.pauseWithJitter(300, 1);
        // The 290 ms bound leaves room for timer granularity, and nanoTime does not jump with the
        // wall clock.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 290);
    }
}
