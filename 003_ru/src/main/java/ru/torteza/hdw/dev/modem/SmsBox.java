/*
 * Immutable capacity and message count of one SMS storage, set in the constructor; toString prints
 * them in the form SmsBox[cap=..,count=..].
 */
package ru.torteza.hdw.dev.modem;

/**
 * Ёмкость и число сообщений хранилища SMS
 */
public final class SmsBox {

    private final int capacity;
    private final int count;

    public SmsBox(int capacity, int count) {
        this.capacity = capacity;
        this.count = count;
    }

    private int getCapacity() {
        return capacity;
    }

    private int getCount() {
        return count;
    }

    @Override
    public final String toString() {
        return "SmsBox[" +
                "cap=" + capacity +
                ",count=" + count +
                ']';
    }
}
