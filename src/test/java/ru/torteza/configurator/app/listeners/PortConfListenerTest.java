package ru.torteza.configurator.app.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.torteza.configurator.app.LazyInitializator;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * A port set in the port dialog is kept by the view, so a device's new port keeps the speed chosen
 * for it when the configuration is saved.
 */
class PortConfListenerTest {

    @Test
    void theConfiguredPortIsKept() {
        Map<String, SerialPort> ports = new HashMap<>();
        LazyInitializator view = (LazyInitializator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {LazyInitializator.class}, (p, m, a) -> "getPorts".equals(m.getName()) ? ports : null);
        SerialPort port = new SerialPort("/dev/ttyS3");
        port.putParams(new SerialParams(19200, DataBits.value("8"), StopBits.value("1"), Parity.None));

        new PortConfListener(view).onResult(port);

        assertEquals(19200, ports.get("/dev/ttyS3").getParams().getSpeed());
    }
}
