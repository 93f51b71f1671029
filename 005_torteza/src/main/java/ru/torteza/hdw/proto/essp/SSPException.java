package ru.torteza.hdw.proto.essp;

/**
 * A device answer other than OK (240). It extends neither IOException nor eSSPException, so callers
 * catch the three side by side.
 */
public class SSPException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public SSPException(int code) {
        this(code, String.format("Error 0x%02X", code));
    }

    public SSPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
