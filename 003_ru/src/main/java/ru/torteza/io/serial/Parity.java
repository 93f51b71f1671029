package ru.torteza.io.serial;

/**
 * Parity of a serial port. The code is what the native library takes, in the order of the
 * usual serial APIs: none, odd, even, mark, space.
 */
public enum Parity {

    None(0), Odd(1), Even(2), Mark(3), Space(4);
    private final int code;

    Parity(int code) {

        this.code = code;
    }

    public final int getCode() {

        return code;
    }
}
