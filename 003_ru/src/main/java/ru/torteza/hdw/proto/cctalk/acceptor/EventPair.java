package ru.torteza.hdw.proto.cctalk.acceptor;

/**
 * Immutable pair. readBufferedCredit fills both fields from unsigned bytes, so each is 0 to 255.
 */
public final class EventPair {
    private final int code;
    private final int value;

    public EventPair(int code, int value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // toString labels code as a and value as b.
        return "EventPair{" +
                "a=" + code +
                ", b=" + value +
                '}';
    }
}
