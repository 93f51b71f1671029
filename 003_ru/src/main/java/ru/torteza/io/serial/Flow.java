/*
 * Flow-control modes; each code is the integer handed to native flow setup.
 */
package ru.torteza.io.serial;

public enum Flow {
    None(0), RtsCts(1), XonXoff(2),
    CtsDtr(3), DsrRts(4), DsrDtr(5);

    private final int code;

    Flow(int code) {

        this.code = code;
    }

    public final int getCode() {

        return code;
    }
}
