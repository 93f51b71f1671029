/*
 * Works out which driver DeviceFactory2 picks for each device type and port kind. With a null
 * serial port, the chosen driver's constructor throws, and assertDriver looks for that constructor
 * among the exception's stack frames. Types with no driver for a port kind return null without
 * throwing. Citizen printers built on real USB and parallel ports report their own type.
 */
package ru.torteza.hardware.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.usb.UsbPort;

/**
 * The scanner asks DeviceFactory2 for each type's driver. A serial port needs the native library,
 * so the factory gets none: the driver it picked refuses the missing port in its constructor.
 */
class DeviceFactory2Test {

    private static void assertDriver(DeviceType type, String driverClass) {
        // Any RuntimeException will do, since only where it was thrown from is checked.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> DeviceFactory2.createSerialDevice(type, null));
        // <init> is the JVM's name for a constructor, so only a constructor frame of that exact
        // class counts.
        assertTrue(Arrays.stream(ex.getStackTrace())
                        .anyMatch(e -> e.getClassName().equals(driverClass) && e.getMethodName().equals("<init>")),
                type + " should be driven by " + driverClass);
    }

    @Test
    void eachFiscalRegisterTypeGetsItsOwnProtocolDriver() {
        String kkm = "ru.torteza.hardware.device.print.kkm.";
        assertDriver(DeviceType.AtolKkm, kkm + "atol.AtolKkmDriver");
        assertDriver(DeviceType.TreasurerKkm, kkm + "treasurer.TreasurerKkmDriver");
        assertDriver(DeviceType.ComepayKkm, kkm + "comepay.ComepayKkmDriver");
        assertDriver(DeviceType.RpSystemKkm, kkm + "rpsytem.RpSystemKkmDriver");
        // Not every target is a class named Driver: the Tfa type maps to a device class, Iskra to
        // a protocol class and Leokas to a connector.
        assertDriver(DeviceType.TfaKkm, kkm + "tfa.TfaKkmDevice");
        assertDriver(DeviceType.IskraKkm, kkm + "protocol.KkmProtocol");
        assertDriver(DeviceType.HelpMicroKkm, kkm + "micro.MicroKkmDriver");
        assertDriver(DeviceType.LeokasKkm, kkm + "leokas.LeokasConnector");
        assertDriver(DeviceType.ShtrihKkm, "ru.torteza.hardware.proto.shtihm.KkmDriver");
        assertDriver(DeviceType.PayonlineKkm, "ru.torteza.hardware.proto.payonline.PayonlineKkmDriver");
    }

    @Test
    void typesWithoutADriverForThePortKindGiveNull() {
        // No exception here shows the factory returns null before any driver touches the null
        // port.
        assertNull(DeviceFactory2.createSerialDevice(DeviceType.HelpMicroPrinter, null));
        assertNull(DeviceFactory2.createSerialDevice(DeviceType.IppPrinter, null));
        assertNull(DeviceFactory2.createUsbDevice(DeviceType.AtolKkm, null));
        assertNull(DeviceFactory2.createParallelDevice(DeviceType.ShtrihKkm, null));
        // createCknoFiscalDevice takes only a type and gives null for AtolKkm.
        assertNull(DeviceFactory2.createCknoFiscalDevice(DeviceType.AtolKkm));
    }

    @Test
    void citizenPrintersAreTaggedWithTheirOwnType() {
        // Real port objects here, because these drivers are built and then asked for their type.
        assertEquals(DeviceType.CitizenCTS2000, DeviceFactory2.createUsbDevice(DeviceType.CitizenCTS2000, new UsbPort("usb0")).getType());
        assertEquals(DeviceType.CitizenCbm1000, DeviceFactory2.createParallelDevice(DeviceType.CitizenCbm1000, new ParallelPort("lp0")).getType());
    }
}
