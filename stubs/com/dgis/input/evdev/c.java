package com.dgis.input.evdev;

/*
 * Stand-in for the Linux evdev input library (not here): one input event of /dev/input/event*,
 * as the kernel's struct input_event gives it: a() the event type (1 = key), b() the key code,
 * c() the value (1 = pressed, 0 = released, 2 = repeated).
 */
public class c {

    private final short type;
    private final short code;
    private final int value;

    public c(short type, short code, int value) {
        this.type = type;
        this.code = code;
        this.value = value;
    }

    public short a() {
        return type;
    }

    public short b() {
        return code;
    }

    public int c() {
        return value;
    }

    @Override
    public String toString() {
        return "InputEvent{type=" + type + ", code=" + code + ", value=" + value + '}';
    }
}
