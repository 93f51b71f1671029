/*
 * Holds the status code returned by a reader command: isOk compares it with OK_CODE (89), hasCode
 * compares it with any given value, and toString shows it in hex.
 */
package ru.torteza.hardware.crd.creator310;

/**
 * <p>
 * Инкапсулирует код результата выполнения команды считывателя
 * </p>
 */
class CommandResult2 {
    private static int OK_CODE = 89;
    private static int NAK_CODE = 78;
    private static int ERR_CODE = 69;


    private final int code;

    public CommandResult2(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    public final boolean isOk() {
        if (this.code == OK_CODE)
            return true;
        return false;
    }

    public final boolean hasCode(int error) {
        if (this.code == error) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // For example, code 89 prints as Result{code=0x59}.
        return "Result{code=" + String.format("0x%02x", this.code) + '}';
    }
}
