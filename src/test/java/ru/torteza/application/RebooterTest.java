package ru.torteza.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.torteza.system.util.display.DisplayManager;

class RebooterTest {

    /** Night mode switches the display off at 22:00 and on again at 08:00, and reports each switch. */
    @Test
    void nightModeSwitchesTheDisplay() {
        List<String> calls = new ArrayList<>();
        List<Boolean> reported = new ArrayList<>();
        DisplayManager display = new DisplayManager() {
            public int turnOff() { calls.add("off"); return SUCCESS; }
            public int turnOn() { calls.add("on"); return SUCCESS; }
        };
        Rebooter r = new Rebooter(reported::add, display);
        // Started at night: the display goes off, no restart (the process has not seen the day).
        assertFalse(r.check(23, true));
        assertFalse(r.check(2, true));
        assertFalse(r.check(8, true));
        assertFalse(r.check(12, false));
        assertEquals(List.of("off", "on"), calls);
        assertEquals(List.of(false, true), reported);
    }
}
