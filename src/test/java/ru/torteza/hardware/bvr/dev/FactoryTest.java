/*
 * Looks up the bvr factory for type dev and builds its device components with a null port, RUB, a
 * VoidSerializator and a logger. It then checks the device's class, that the device id carries the
 * type dev, and that exactly one thread comes back.
 */
package ru.torteza.hardware.bvr.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.hardware.lookup.HardwareLookup;
import ru.torteza.hdw.dev.cpd.DeviceComponents;
import ru.torteza.storage.io.VoidSerializator;

class FactoryTest {

    @Test
    void configuredDevTypeReachesTheStandInDriver() throws Exception {
        DeviceComponents dc = HardwareLookup.lookupCpd("bvr", "dev")
                .create(null, "RUB", new VoidSerializator(), LoggerFactory.getLogger("test"));
        assertTrue(dc.getDevice() instanceof ru.torteza.hardware.bvr.dev.driver.Driver);
        assertEquals("dev", dc.getDevice().getDeviceId().getType());
        assertEquals(1, dc.getThreads().size());
    }
}
