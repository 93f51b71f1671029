/*
 * Checks the order in which ModemInitializer calls the modem, and that a failing call stops the
 * sequence. The proxy modem records each method name in calls, throws ModemException from the
 * method named failing, and returns true for boolean methods and null otherwise.
 */
package ru.torteza.hardware.device.modem.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.hardware.device.modem.Modem;
import ru.torteza.hardware.device.modem.ModemException;

class ModemInitializerTest {

    /**
     * JUnit's default lifecycle creates a new instance for each test, so this list starts empty
     * every time.
     */
    private final List<String> calls = new ArrayList<>();

    /** A modem that records the calls; the named method fails as AtModem does on a bad reply. */
    private Modem modem(String failing) {
        return (Modem) Proxy.newProxyInstance(Modem.class.getClassLoader(), new Class<?>[]{Modem.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals(failing)) throw new ModemException("ERROR");
                    // Returning true from boolean calls lets the sequence continue past them.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    @Test
    void escapesConfiguresHangsUpThenResets() throws Exception {
        new ModemInitializer(modem(null)).initialize();
        // AtModem: "+++", "AT S7=45 ... E1 Q0", "ATH", "ATZ" + "AT+CMEE=2"
        assertEquals(List.of("reset", "powerOff", "isSimReady", "powerOn"), calls);
    }

    @Test
    void aFailedStepStopsTheSequence() {
        assertThrows(ModemException.class, () -> new ModemInitializer(modem("powerOff")).initialize());
        // Once powerOff throws, no later method is called.
        assertEquals(List.of("reset", "powerOff"), calls);
    }
}
