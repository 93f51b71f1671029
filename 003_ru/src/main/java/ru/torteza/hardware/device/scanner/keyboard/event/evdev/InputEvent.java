package ru.torteza.hardware.device.scanner.keyboard.event.evdev;

import java.nio.ShortBuffer;

/**
 * One Linux input event (struct input_event of a 64-bit kernel): a timeval of two 64-bit words,
 * then type and code (16 bits each) and value (32 bits), little-endian. Type and code stay
 * shorts, the form the key code tables use.
 */
public final class InputEvent {

    /**
     * Size of the struct in bytes.
     */
    public static final int STRUCT_SIZE = 24;

    private final String source;
    private final long seconds;
    private final long microseconds;
    private final short type;
    private final short code;
    private final int value;

    private InputEvent(String source, long seconds, long microseconds, short type, short code, int value) {
        this.source = source;
        this.seconds = seconds;
        this.microseconds = microseconds;
        this.type = type;
        this.code = code;
        this.value = value;
    }

    /**
     * Reads one struct from the buffer, which holds it as 16-bit words in the device's byte order.
     */
    public static InputEvent parse(ShortBuffer words, String source) {
        long seconds = readLong(words);
        long microseconds = readLong(words);
        short type = words.get();
        short code = words.get();
        int low = words.get() & 0xffff;
        int value = (words.get() << 16) | low;
        return new InputEvent(source, seconds, microseconds, type, code, value);
    }

    private static long readLong(ShortBuffer words) {
        long res = 0;
        for (int i = 0; i < 4; i++) {
            res |= ((long) (words.get() & 0xffff)) << (16 * i);
        }
        return res;
    }

    public short getType() {
        return type;
    }

    public short getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "InputEvent{source=" + source + ", time=" + seconds + "." + microseconds
                + ", type=" + type + ", code=" + code + ", value=" + value + '}';
    }
}
