package ru.torteza.emv;

/**
 * The cryptogram type the terminal asks for in GENERATE AC; the code is the command's reference
 * control parameter (P1): AAC 0x00, TC 0x40, ARQC 0x80.
 */
public enum TerminalACType {
    AAC(0x00), TC(0x40), ARQC(0x80);

    private final int code;

    TerminalACType(int code) {
        this.code = code;
    }

    public byte getCode() {
        return (byte) code;
    }
}
