/*
 * Checks that PrinterFactory returns null, not a printer, when a device type is paired with a port
 * type it does not take.
 */
package ru.torteza.hardware.device.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.pos.PrintOptions;
import ru.torteza.io.Port;
import ru.torteza.io.PortType;

class PrinterFactoryTest {

    /**
     * Proxy Port that answers getType with the given type and null for every other call, so only
     * the port type reaches the factory.
     */
    private static Port port(PortType type) {
        return (Port) Proxy.newProxyInstance(Port.class.getClassLoader(), new Class<?>[]{Port.class},
                (proxy, method, args) -> "getType".equals(method.getName()) ? type : null);
    }

    @Test
    void fiscalRegistersAndSerialOnlyPrintersRefuseOtherPorts() {
        // Each pairing must be refused by returning null rather than by throwing.
        assertNull(PrinterFactory.createKkmPrinter(DeviceType.ShtrihKkm, port(PortType.UsbPort), false, null, null));
        assertNull(PrinterFactory.createPrinter(DeviceType.IPI1120E, port(PortType.ParallelPort), new PrintOptions()));
        assertNull(PrinterFactory.createPrinter(DeviceType.TreasurerKkm, port(PortType.SerialPort), new PrintOptions()));
    }
}
