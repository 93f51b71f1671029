/*
 * Turns key events received through a(c) into characters for a barcode control. The event's b()
 * value is looked up in the static KEY_MAP. Two fields, a one-shot shift flag and a toggled
 * caps-lock flag, pick which character of the matching CharacterSet is passed to control.onSymbol.
 * Null events are counted and reported to the log and control.onError only at sparse intervals.
 */
package ru.torteza.hardware.bar.hid;

import com.dgis.input.evdev.c;
import com.dgis.input.evdev.d;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.barcode.BarcodeControl;

public class HidKeyboardListener implements d {

    /**
     * Maps a key code to its CharacterSet. It is filled once in the static block and only read
     * afterwards. Codes missing here are logged as errors and produce no character.
     */
    private static final Map<Short, CharacterSet> KEY_MAP = new HashMap<>();

    static {
        // Digit row: these are two-character sets, so shift selects the symbol and caps lock has
        // no effect.
        KEY_MAP.put((short) 2, new CharacterSet(Character.valueOf('1'), Character.valueOf('!')));
        KEY_MAP.put((short) 3, new CharacterSet(Character.valueOf('2'), Character.valueOf('@')));
        KEY_MAP.put((short) 4, new CharacterSet(Character.valueOf('3'), Character.valueOf('#')));
        KEY_MAP.put((short) 5, new CharacterSet(Character.valueOf('4'), Character.valueOf('$')));
        KEY_MAP.put((short) 6, new CharacterSet(Character.valueOf('5'), Character.valueOf('%')));
        KEY_MAP.put((short) 7, new CharacterSet(Character.valueOf('6'), Character.valueOf('^')));
        KEY_MAP.put((short) 8, new CharacterSet(Character.valueOf('7'), Character.valueOf('&')));
        KEY_MAP.put((short) 9, new CharacterSet(Character.valueOf('8'), Character.valueOf('*')));
        KEY_MAP.put((short) 10, new CharacterSet(Character.valueOf('9'), Character.valueOf('(')));
        KEY_MAP.put((short) 11, new CharacterSet(Character.valueOf('0'), Character.valueOf(')')));

        // Letters use the one-character constructor, so the uppercase form comes from exactly one
        // of shift or caps lock being on, not from a fixed shift symbol.
        KEY_MAP.put((short) 30, new CharacterSet(Character.valueOf('a'))); //a
        KEY_MAP.put((short) 48, new CharacterSet(Character.valueOf('b'))); //b
        KEY_MAP.put((short) 46, new CharacterSet(Character.valueOf('c'))); //c
        KEY_MAP.put((short) 32, new CharacterSet(Character.valueOf('d'))); //d
        KEY_MAP.put((short) 18, new CharacterSet(Character.valueOf('e'))); //e
        KEY_MAP.put((short) 33, new CharacterSet(Character.valueOf('f'))); //f
        KEY_MAP.put((short) 34, new CharacterSet(Character.valueOf('g'))); //g
        KEY_MAP.put((short) 35, new CharacterSet(Character.valueOf('h'))); //h
        KEY_MAP.put((short) 23, new CharacterSet(Character.valueOf('i'))); //i
        KEY_MAP.put((short) 36, new CharacterSet(Character.valueOf('j'))); //j
        KEY_MAP.put((short) 37, new CharacterSet(Character.valueOf('k'))); //k
        KEY_MAP.put((short) 38, new CharacterSet(Character.valueOf('l'))); //l
        KEY_MAP.put((short) 50, new CharacterSet(Character.valueOf('m'))); //m
        KEY_MAP.put((short) 49, new CharacterSet(Character.valueOf('n'))); //n
        KEY_MAP.put((short) 24, new CharacterSet(Character.valueOf('o'))); //o
        KEY_MAP.put((short) 25, new CharacterSet(Character.valueOf('p'))); //p
        KEY_MAP.put((short) 16, new CharacterSet(Character.valueOf('q'))); //q
        KEY_MAP.put((short) 19, new CharacterSet(Character.valueOf('r'))); //r
        KEY_MAP.put((short) 31, new CharacterSet(Character.valueOf('s'))); //s
        KEY_MAP.put((short) 20, new CharacterSet(Character.valueOf('t'))); //t
        KEY_MAP.put((short) 22, new CharacterSet(Character.valueOf('u'))); //u
        KEY_MAP.put((short) 47, new CharacterSet(Character.valueOf('v'))); //v
        KEY_MAP.put((short) 17, new CharacterSet(Character.valueOf('w'))); //w
        KEY_MAP.put((short) 45, new CharacterSet(Character.valueOf('x'))); //x
        KEY_MAP.put((short) 21, new CharacterSet(Character.valueOf('y'))); //y
        KEY_MAP.put((short) 44, new CharacterSet(Character.valueOf('z'))); //z

        // Punctuation keys, each with a fixed shifted symbol.
        KEY_MAP.put((short) 41, new CharacterSet(Character.valueOf('`'), Character.valueOf('~')));
        KEY_MAP.put((short) 26, new CharacterSet(Character.valueOf('['), Character.valueOf('{')));
        KEY_MAP.put((short) 27, new CharacterSet(Character.valueOf(']'), Character.valueOf('}')));
        KEY_MAP.put((short) 43, new CharacterSet(Character.valueOf('\\'), Character.valueOf('|')));
        KEY_MAP.put((short) 52, new CharacterSet(Character.valueOf('.'), Character.valueOf('>')));
        KEY_MAP.put((short) 51, new CharacterSet(Character.valueOf(','), Character.valueOf('<')));
        KEY_MAP.put((short) 53, new CharacterSet(Character.valueOf('/'), Character.valueOf('?')));
        // Codes 66, 28 and 29 give the same character with or without shift; 28 and 29 both emit a
        // newline.
        KEY_MAP.put((short) 66, new CharacterSet(Character.valueOf('\u001d'), Character.valueOf('\u001d')));
        KEY_MAP.put((short) 40, new CharacterSet(Character.valueOf('\''), Character.valueOf('"')));
        KEY_MAP.put((short) 39, new CharacterSet(Character.valueOf(';'), Character.valueOf(':')));
        KEY_MAP.put((short) 13, new CharacterSet(Character.valueOf('='), Character.valueOf('+')));
        KEY_MAP.put((short) 12, new CharacterSet(Character.valueOf('-'), Character.valueOf('_')));
        KEY_MAP.put((short) 28, new CharacterSet(Character.valueOf('\n'), Character.valueOf('\n')));
        KEY_MAP.put((short) 29, new CharacterSet(Character.valueOf('\n'), Character.valueOf('\n')));
    }

    private final BarcodeControl control;
    private final Logger log;
    /**
     * One-shot flag: it is set by codes 42 or 54 and cleared after the next other handled key,
     * mapped or not. For example, the events 42, 2, 3 yield '!' then '2'.
     */
    private boolean shiftPressed;
    /**
     * Toggled by each handled code-58 event; it stays set across keys until the next such event.
     */
    private boolean capsLocked;
    /**
     * Counts null events; the reset below keeps it non-negative.
     */
    private int nullEventCount;

    public HidKeyboardListener(BarcodeControl control, Logger log) {
        if (control == null) {
            throw new IllegalArgumentException("Control is null");
        }
        if (log == null) {
            throw new IllegalArgumentException("Logger is null");
        }
        this.control = control;
        this.log = log;
    }

    @Override
    public void a(c keyEvent) {
        if (keyEvent != null) {
            // Only events whose a() and c() both equal 1 are handled; all others are dropped
            // without touching the shift or caps state.
            if (keyEvent.a() == 1 && keyEvent.c() == 1) {
                if (keyEvent.b() == 42 || keyEvent.b() == 54) {
                    log.info("Shift");
                    shiftPressed = true;
                } else if (keyEvent.b() == 58) {
                    capsLocked = !capsLocked;
                    log.info("Caps: {}", capsLocked);
                } else {
                    CharacterSet set = KEY_MAP.get(keyEvent.b());
                    if (set == null) {
                        log.error("Mapping is not found: {}", keyEvent);
                    } else {
                        Character ch = set.select(shiftPressed, capsLocked);
                        control.onSymbol(ch.charValue());
                    }
                    // Cleared for unmapped keys too, so shift never carries past the key that
                    // follows it.
                    shiftPressed = false;
                }
            }
        } else {
            // Reports the first null event (count 0) and then every ten-millionth: counts 0,
            // 10,000,000, 20,000,000 and so on.
            if (nullEventCount % 10000000 == 0) {
                log.error("Event is null?, count={}", nullEventCount);
                control.onError("Null event, count=" + nullEventCount);
            }
            nullEventCount++;
            // After Integer.MAX_VALUE the increment wraps negative. Resetting to 0 keeps the
            // modulo test on non-negative values and makes the next null event report again.
            if (nullEventCount < 0) {
                nullEventCount = 0;
            }
        }
    }
}
