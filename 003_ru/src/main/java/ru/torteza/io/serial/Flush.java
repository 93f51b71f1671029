/*
 * Buffer-flush choices; the code selects receive, transmit or both buffers.
 */
package ru.torteza.io.serial;

public enum Flush {
    Rx(0), Tx(1), RxTx(2);
    private final int code;

    Flush(int code) {

        this.code = code;
    }

    public final int getCode() {

        return code;
    }
}
