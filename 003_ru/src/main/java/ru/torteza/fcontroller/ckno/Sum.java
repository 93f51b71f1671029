package ru.torteza.fcontroller.ckno;

import java.io.Serializable;

/**
 * A sum waiting to be sent to the fiscal controller: its value and type (1 cash-in, 2 cash-out).
 */
public final class Sum implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int value;
    private final int type;

    public Sum(int value, int type) {
        this.value = value;
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Sum{value=" + value + ", type=" + type + '}';
    }
}
