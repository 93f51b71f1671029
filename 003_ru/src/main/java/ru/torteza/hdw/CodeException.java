/*
 * The error code is stored once in the constructor next to the message and read through getError;
 * there is no setter.
 */
package ru.torteza.hdw;

/**
 * Операция устройства завершилась с кодом ошибки
 */
public class CodeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int error;

    public CodeException(int error, String message) {
        super(message);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
